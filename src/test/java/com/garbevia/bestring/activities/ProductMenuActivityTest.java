/*
 * Checks ProductMenuActivity against small menu XML files written into app storage before the
 * activity starts. writeMenu sets the logged-in client name and writes the file, so each test
 * calls it before building the activity. One test pages a category forward, recreates the activity
 * and expects the same page and its products back. The other omits the employee discount element
 * and expects the product list to still fill.
 */
package com.garbevia.bestring.activities;

import static org.junit.Assert.assertEquals;

import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.garbevia.bestring.R;
import com.garbevia.bestring.app.BestRingApp;
import com.garbevia.bestring.datamodel.DisplayProduct;
import com.garbevia.bestring.datamodel.LoginInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.FileWriter;

@RunWith(RobolectricTestRunner.class)
@Config(application = BestRingApp.class)
public class ProductMenuActivityTest {

    /** The Main Bar menu file that ProductMenuActivity loads. */
    private static void writeMenu(String xml) throws Exception {
        // The client name is set before any activity is built, so the menu the activity looks up
        // belongs to this client.
        BestRingApp app = (BestRingApp) RuntimeEnvironment.getApplication();
        LoginInfo.setClientName(app, "Main Bar");
        // getFileStreamPath resolves into the app's private files directory. Try-with-resources
        // closes the writer, so the whole XML is flushed before the activity reads it.
        try (FileWriter w = new FileWriter(app.getFileStreamPath("main_bar.xml"))) {
            w.write(xml);
        }
    }

    @Test
    public void aRecreatedMenuShowsThePageItsCategoryIsOn() throws Exception {
        // One category with two pages, Beers holding Beer and Soft holding Water, so moving to the
        // next page changes both the subtitle and the product grid.
        writeMenu("<ClientProductList><Client>Main Bar</Client><Event>Fest</Event>"
                + "<EmployeeDiscountPercentage>0</EmployeeDiscountPercentage><ItemList>"
                + "<Item><ItemDescription>Beer</ItemDescription><ItemPrice>5</ItemPrice><ItemSKU>1</ItemSKU></Item>"
                + "<Item><ItemDescription>Water</ItemDescription><ItemPrice>2</ItemPrice><ItemSKU>2</ItemSKU></Item>"
                + "</ItemList><Category><CategoryName>Drinks</CategoryName>"
                + "<CategoryPage><PageName>Beers</PageName><CategoryItem>Beer</CategoryItem></CategoryPage>"
                + "<CategoryPage><PageName>Soft</PageName><CategoryItem>Water</CategoryItem></CategoryPage>"
                + "</Category></ClientProductList>");
        ActivityController<ProductMenuActivity> controller = Robolectric.buildActivity(ProductMenuActivity.class).setup();
        ListView categories = (ListView) controller.get().findViewById(R.id.category_list);
        // Moves the first category row from page Beers to page Soft.
        categories.getChildAt(0).findViewById(R.id.categoryPageNext).performClick();

        // recreate destroys this instance and builds a new one, so the chosen page must come back
        // through saved state rather than the old object.
        ProductMenuActivity menu = controller.recreate().get();
        categories = (ListView) menu.findViewById(R.id.category_list);
        assertEquals("Soft", ((TextView) categories.getChildAt(0).findViewById(R.id.categorySubtitle)).getText().toString());
        GridView products = (GridView) menu.findViewById(R.id.product_list);
        // Only Water is on the Soft page, so the grid holds exactly one product.
        assertEquals(1, products.getAdapter().getCount());
        assertEquals("Water", ((DisplayProduct) products.getAdapter().getItem(0)).getProduct().getDescription());
    }

    @Test
    public void aMenuWithoutAnEmployeeDiscountStillShowsItsProducts() throws Exception {
        // Same layout as the first test but with no EmployeeDiscountPercentage element, so parsing
        // has to cope with it being absent.
        writeMenu("<ClientProductList><Client>Main Bar</Client><Event>Fest</Event><ItemList>"
                + "<Item><ItemDescription>Beer</ItemDescription><ItemPrice>5</ItemPrice><ItemSKU>1</ItemSKU></Item>"
                + "</ItemList><Category><CategoryName>Drinks</CategoryName>"
                + "<CategoryPage><PageName>Beers</PageName><CategoryItem>Beer</CategoryItem></CategoryPage>"
                + "</Category></ClientProductList>");
        ProductMenuActivity menu = Robolectric.buildActivity(ProductMenuActivity.class).setup().get();
        GridView products = (GridView) menu.findViewById(R.id.product_list);
        // The only page has one item, so a count of one shows the menu loaded despite the missing
        // element.
        assertEquals(1, products.getAdapter().getCount());
    }
}
