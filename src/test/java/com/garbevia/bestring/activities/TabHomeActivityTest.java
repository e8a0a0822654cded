package com.garbevia.bestring.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.ListView;

import com.garbevia.bestring.R;
import com.garbevia.bestring.app.BestRingApp;
import com.garbevia.bestring.datamodel.BestRingTab;
import com.garbevia.bestring.datamodel.ClientProducts;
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

    @Test
    public void mergeDestinationMergesTheSelectedTabs() {
        Application app = RuntimeEnvironment.getApplication();
        LoginInfo.setClientName(app, "Main Bar");
        ClientProducts menu = new ClientProducts();
        ShoppingCart cart = ShoppingCart.getInstance();
        cart.setMenu(menu);
        ProductItem beer = new ProductItem();
        beer.setDescription("Beer");
        beer.setPrice(10.0);
        for (String name : new String[] {"Ann", "Bob", "Cy"}) {
            cart.clear();
            cart.addProductItem(beer);
            new BestRingTab(app, name, true, true, menu).addCart(app);
        }
        cart.clear();

        TabHomeActivity activity = Robolectric.buildActivity(TabHomeActivity.class).setup().get();
        ListView tabs = (ListView) activity.findViewById(R.id.BestRingTabList);
        tabs.performItemClick(tabs.getAdapter().getView(0, null, tabs), 0, 0);
        tabs.performItemClick(tabs.getAdapter().getView(2, null, tabs), 2, 2);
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
