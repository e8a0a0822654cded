/*
 * Inflates every layout the app declares, found by reflection over R.layout, so a layout that
 * fails under Robolectric names itself in the failure. It then builds the login and menu view
 * holders over fresh inflations and checks that the views they look up are found.
 */
package com.garbevia.bestring;

import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.garbevia.bestring.holdr.Holdr_ActivityLogin;
import com.garbevia.bestring.holdr.Holdr_ActivityMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

    /** Every layout inflates; the holders find each view they click on. */
    @Test
    public void everyLayoutInflates() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        LayoutInflater inflater = LayoutInflater.from(context);
        // Each layout inflates into a new FrameLayout with attach set, so layouts rooted in merge,
        // which need a parent, also inflate.
        for (Field f : R.layout.class.getFields()) {
            FrameLayout parent = new FrameLayout(context);
            try {
                inflater.inflate(f.getInt(null), parent, true);
            } catch (RuntimeException e) {
                throw new AssertionError("layout " + f.getName(), e);
            }
        }
        assertNotNull(new Holdr_ActivityLogin(inflater.inflate(R.layout.activity_login, null)).batchedTextView);
        View menu = inflater.inflate(R.layout.activity_menu, null);
        assertNotNull(new Holdr_ActivityMenu(menu).productList);
    }
}
