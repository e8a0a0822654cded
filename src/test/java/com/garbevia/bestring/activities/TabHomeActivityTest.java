package com.garbevia.bestring.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garbevia.bestring.R;
import com.garbevia.bestring.app.BestRingApp;
import com.garbevia.bestring.datamodel.BestRingTab;
import com.garbevia.bestring.datamodel.ClientProducts;
import com.garbevia.bestring.datamodel.EncryptedPaymentData;
import com.garbevia.bestring.datamodel.LoginInfo;
import com.garbevia.bestring.datamodel.ProductItem;
import com.garbevia.bestring.datamodel.ShoppingCart;
import com.garbevia.bestring.userinterface.TabMergeDestinationDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(application = BestRingApp.class)
public class TabHomeActivityTest {

    /** Named tabs and card tabs ("number/name") of one beer each, saved as the tab screen saves them. */
    static TabHomeActivity tabHome(String... tabs) {
        Application app = RuntimeEnvironment.getApplication();
        LoginInfo.setClientName(app, "Main Bar");
        ClientProducts menu = new ClientProducts();
        ShoppingCart cart = ShoppingCart.getInstance();
        cart.setMenu(menu);
        ProductItem beer = new ProductItem();
        beer.setDescription("Beer");
        beer.setPrice(10.0);
        for (String tab : tabs) {
            cart.clear();
            cart.addProductItem(beer);
            String[] card = tab.split("/");
            (card.length == 1 ? new BestRingTab(app, tab, true, true, menu)
                    : new BestRingTab(new EncryptedPaymentData(card[0], card[1], "12", "40"), true, menu)).addCart(app);
        }
        cart.clear();
        return Robolectric.buildActivity(TabHomeActivity.class).setup().get();
    }

    static void click(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    static String row(ListView list, int position) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.BestRingTabName)).getText().toString();
    }

    @Test
    public void openTabsAreListedSearchedByNameAndCardTypeAndShownAgain() {
        TabHomeActivity activity = tabHome("Ann", "Bob", "4111111111111111/JOHN SMITH", "5555555555554444/MARY JONES");
        ListView tabs = (ListView) activity.findViewById(R.id.BestRingTabList);
        assertEquals(4, tabs.getCount());
        assertEquals("JONES, MARY 4444", row(tabs, 2));
        click(tabs, 0);
        EditText name = (EditText) activity.findViewById(R.id.BestRingTabNameEntry);
        EditText type = (EditText) activity.findViewById(R.id.BestRingTabCardTypeEntry);
        type.setText("MC");
        activity.findViewById(R.id.BestRingTabSearchButton).performClick();
        assertEquals(1, tabs.getCount());
        click(tabs, 0);
        // the card tab alone is selected: it can be paid, not walked
        assertTrue(activity.findViewById(R.id.BestRingTabPaymentButton).isEnabled());
        assertFalse(activity.findViewById(R.id.BestRingTabCloseButton).isEnabled());

        name.setText("o");
        type.setText("");
        activity.findViewById(R.id.BestRingTabSearchButton).performClick();
        assertEquals(3, tabs.getCount());
        click(tabs, 0);
        click(tabs, 2);
        activity.findViewById(R.id.BestRingTabMergeButton).performClick();
        ListView merging = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.tabMergeList);
        assertEquals("Bob", merging.getItemAtPosition(0));
        assertEquals("SMITH, JOHN 1111", merging.getItemAtPosition(1));
        ShadowDialog.getLatestDialog().dismiss();
        type.setText("visa");
        activity.findViewById(R.id.BestRingTabSearchButton).performClick();
        assertEquals(1, tabs.getCount());
        assertEquals("SMITH, JOHN 1111", row(tabs, 0));

        activity.findViewById(R.id.BestRingTabShowAllButton).performClick();
        assertEquals(4, tabs.getCount());
        assertEquals("", name.getText().toString());
    }

    @Test
    public void mergeDestinationMergesTheSelectedTabs() {
        TabHomeActivity activity = tabHome("Ann", "Bob", "Cy");
        ListView tabs = (ListView) activity.findViewById(R.id.BestRingTabList);
        click(tabs, 0);
        click(tabs, 2);
        activity.findViewById(R.id.BestRingTabMergeButton).performClick();
        TabMergeDestinationDialog dialog = (TabMergeDestinationDialog) ShadowDialog.getLatestDialog();
        ListView destinations = (ListView) dialog.findViewById(R.id.tabMergeList);
        assertEquals(2, destinations.getCount());
        destinations.performItemClick(null, 1, 1);
        dialog.findViewById(R.id.tabMergeOKButton).performClick();

        ArrayList<BestRingTab> left = activity.openTabs.getTabs(true, activity);
        assertEquals(2, left.size());
        assertTrue(left.get(1).getTabID().contains("Cy"));
        assertEquals(2, left.get(1).getProductsCounter());
        assertEquals(1, left.get(0).getProductsCounter());
    }
}
