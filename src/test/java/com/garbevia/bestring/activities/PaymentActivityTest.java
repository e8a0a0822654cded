/*
 * Checks the coupon flow of PaymentActivity. A menu with AddCoupon and ModifyCode 1234 is written
 * to the files directory and parsed into the injected ClientProducts, and the shared cart gets two
 * $10 beers. Only create() runs before the coupon button is pressed. ApplyCouponDialog keeps OK
 * disabled while the admin code is wrong or the amount is out of range. A $5 coupon then takes the
 * $20 total to $15 and disables the coupon button.
 */
package com.garbevia.bestring.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.view.View;
import android.widget.EditText;

import com.garbevia.bestring.R;
import com.garbevia.bestring.app.BestRingApp;
import com.garbevia.bestring.datamodel.ProductItem;
import com.garbevia.bestring.datamodel.ShoppingCart;
import com.garbevia.bestring.userinterface.ApplyCouponDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileWriter;

@RunWith(RobolectricTestRunner.class)
@Config(application = BestRingApp.class)
public class PaymentActivityTest {

    @Test
    public void couponNeedsTheModifyCodeAndLowersTheGrandTotal() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Written through getFileStreamPath so that parseFromXMLFile can read it back by name.
        FileWriter w = new FileWriter(app.getFileStreamPath("main_bar.xml"));
        w.write("<ClientProductList><Client>Main Bar</Client><Event>Fest</Event><AddCoupon>YES</AddCoupon>"
                + "<EmployeeDiscountPercentage>0</EmployeeDiscountPercentage><ModifyCode>1234</ModifyCode>"
                + "<ItemList><Item><ItemDescription>Beer</ItemDescription><ItemPrice>10</ItemPrice><ItemSKU>1</ItemSKU></Item></ItemList>"
                + "<Category><CategoryName>Drinks</CategoryName><CategoryPage><PageName>1</PageName>"
                + "<CategoryItem>Beer</CategoryItem></CategoryPage></Category>"
                + "</ClientProductList>");
        w.close();
        ActivityController<PaymentActivity> controller = Robolectric.buildActivity(PaymentActivity.class);
        // Taken before create so injection, the menu and the cart are in place before onCreate.
        PaymentActivity activity = controller.get();
        ((BestRingApp) app).inject(activity);
        activity.mClientProducts.parseFromXMLFile(app, "main_bar.xml");
        ShoppingCart cart = ShoppingCart.getInstance();
        cart.setMenu(activity.mClientProducts);
        cart.clear();
        ProductItem beer = new ProductItem();
        beer.setDescription("Beer");
        beer.setPrice(10.0);
        cart.addProductItem(beer);
        // The same item added twice makes a $20 total.
        cart.addProductItem(beer);
        controller.create();

        activity.findViewById(R.id.paymentApplyCouponButton).performClick();
        ApplyCouponDialog dialog = (ApplyCouponDialog) ShadowDialog.getLatestDialog();
        View ok = dialog.findViewById(R.id.couponOKButton);
        ((EditText) dialog.findViewById(R.id.couponName)).setText("HAPPY HOUR");
        ((EditText) dialog.findViewById(R.id.couponAmount)).setText("5");
        ((EditText) dialog.findViewById(R.id.couponAdminCode)).setText("123");
        // Admin code 123 differs from ModifyCode 1234, so OK stays disabled even with a valid
        // amount.
        assertFalse(ok.isEnabled());
        ((EditText) dialog.findViewById(R.id.couponAdminCode)).setText("1234");
        ((EditText) dialog.findViewById(R.id.couponAmount)).setText("20.01");
        // With the right code, 20.01, one cent above the $20 total, still keeps OK disabled.
        assertFalse(ok.isEnabled());
        ((EditText) dialog.findViewById(R.id.couponAmount)).setText("5");
        ok.performClick();
        // $20 minus the $5 coupon gives $15; afterwards the coupon button is disabled.
        assertEquals(15.0, cart.getGrandTotal(), 0.001);
        assertFalse(activity.findViewById(R.id.paymentApplyCouponButton).isEnabled());
    }
}
