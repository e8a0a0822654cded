package com.garbevia.bestring.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.widget.GridView;

import com.garbevia.bestring.R;
import com.garbevia.bestring.datamodel.LoginInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileWriter;

@RunWith(RobolectricTestRunner.class)
public class ClientMenuActivityTest {

    @Test
    public void tappingAClientStoresItsNameAndOpensItsMenu() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LoginInfo.setClientCode(app, "C1");
        FileWriter w = new FileWriter(app.getFileStreamPath("menulist_C1.xml"));
        w.write("<Menu><ClientList><Client>Main Bar</Client><Client>VIP Bar</Client></ClientList></Menu>");
        w.close();
        ClientMenuActivity activity = Robolectric.buildActivity(ClientMenuActivity.class).setup().get();
        GridView grid = (GridView) activity.findViewById(R.id.menuButtonGV);
        assertEquals(2, grid.getAdapter().getCount());
        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
        assertEquals("VIP Bar", LoginInfo.getClientName(activity));
        assertEquals(ProductMenuActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
