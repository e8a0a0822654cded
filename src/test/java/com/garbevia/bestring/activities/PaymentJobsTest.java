package com.garbevia.bestring.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.EditText;
import android.widget.RadioButton;

import com.garbevia.bestring.R;
import com.garbevia.bestring.app.BestRingApp;
import com.garbevia.bestring.datamodel.LoginInfo;
import com.garbevia.bestring.datamodel.ProductItem;
import com.garbevia.bestring.datamodel.ReceiptPrinter;
import com.garbevia.bestring.datamodel.ShoppingCart;
import com.garbevia.bestring.enums.PrinterModel;
import com.garbevia.bestring.transaction.BestRingTransaction;
import com.garbevia.bestring.userinterface.PaymentCompleteDialog;
import com.garbevia.bestring.userinterface.SingleFieldEntryDialog;

import com.garbevia.bestring.utilities.starprinter.StarPrinterUtilities;
import com.garbevia.standin.printer.StarPrinterStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

/** The payment jobs, driven from PaymentActivity's buttons, dialogs and readers. */
@RunWith(RobolectricTestRunner.class)
@Config(application = BestRingApp.class)
public class PaymentJobsTest {

    /** PaymentActivity opened on a cart of two $10 beers, the menu carrying the given tags. */
    static PaymentActivity pay(String tags) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LoginInfo.setClientCode(app, "1234");
        LoginInfo.setClerkID(app, "42");
        LoginInfo.setClientName(app, "Main Bar");
        try (FileWriter w = new FileWriter(app.getFileStreamPath("main_bar.xml"))) {
            w.write("<ClientProductList><Client>Main Bar</Client><Event>Fest</Event>" + tags
                    + "<EmployeeDiscountPercentage>0</EmployeeDiscountPercentage><ModifyCode>1234</ModifyCode>"
                    + "<ItemList><Item><ItemDescription>Beer</ItemDescription><ItemPrice>10</ItemPrice><ItemSKU>1</ItemSKU></Item></ItemList>"
                    + "<Category><CategoryName>Drinks</CategoryName><CategoryPage><PageName>1</PageName>"
                    + "<CategoryItem>Beer</CategoryItem></CategoryPage></Category></ClientProductList>");
        }
        ActivityController<PaymentActivity> controller = Robolectric.buildActivity(PaymentActivity.class);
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
        cart.addProductItem(beer);
        return controller.setup().get();
    }

    /** Runs the main looper until the condition gives a value (at most 60 s). */
    static <T> T await(Callable<T> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; SystemClock.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = condition.call();
            if (value != null && !Boolean.FALSE.equals(value)) return value;
        }
        throw new AssertionError("timed out");
    }

    static Dialog awaitDialog(Class<?> type) throws Exception {
        return await(() -> ShadowDialog.getShownDialogs().stream().filter(type::isInstance).findFirst().orElse(null));
    }

    @Test
    public void cashSaleGivesChangeAndItsReceiptOrEmailAndFastCashSellsTheTotal() throws Exception {
        ReceiptPrinter star = new ReceiptPrinter();
        star.setIpAddress("TCP:127.0.0.3");
        star.setPrinterMacAddress("00:11:62:5a:10:01");
        star.setPrinterModel(PrinterModel.STAR);
        star.setPrinterStatus("Printer:Online");
        StarPrinterUtilities.savePrinterInfo(RuntimeEnvironment.getApplication(), star);
        try (StarPrinterStandIn printer = new StarPrinterStandIn("127.0.0.3").start()) {
            PaymentActivity activity = pay("<PrintReceiptOptions><CustomerCopies>1</CustomerCopies></PrintReceiptOptions>");
            activity.findViewById(R.id.cashButton).performClick();
            Dialog cpcd = ShadowDialog.getLatestDialog();
            cpcd.findViewById(R.id.incButton$20).performClick();
            cpcd.findViewById(R.id.incButton$5).performClick();
            ((RadioButton) cpcd.findViewById(R.id.printRB)).setChecked(true);
            cpcd.findViewById(R.id.saleCompletionButton).performClick();
            Dialog complete = awaitDialog(PaymentCompleteDialog.class);
            String job = await(() -> printer.jobs().stream().map(b -> new String(b, StandardCharsets.ISO_8859_1)).filter(j -> j.contains("Change Due")).findFirst().orElse(null));
            complete.dismiss();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(job, job.contains("Change Due:  $5.00"));
            assertTrue(activity.isFinishing() && ShoppingCart.getInstance().getShoppingCartItems().isEmpty());

            activity = pay("");
            activity.findViewById(R.id.cashButton).performClick();
            cpcd = ShadowDialog.getLatestDialog();
            cpcd.findViewById(R.id.incButton$20).performClick();
            ((RadioButton) cpcd.findViewById(R.id.emailRB)).setChecked(true);
            cpcd.findViewById(R.id.saleCompletionButton).performClick();
            SingleFieldEntryDialog email = (SingleFieldEntryDialog) ShadowDialog.getLatestDialog();
            ((EditText) email.findViewById(R.id.singleFieldEntry)).setText("jane@example.com");
            email.findViewById(R.id.singleFieldOKButton).performClick();
            awaitDialog(PaymentCompleteDialog.class);
            BestRingTransaction sale = activity.mTransactionManager.getLastTransaction();
            assertEquals("jane@example.com", sale.getReceiptAddress());
            assertTrue(sale.toXMLString().contains("<d$20Count>1<"));
            assertEquals("CASH", sale.getTransactionType());

            activity = pay("<EnableFastCash>YES</EnableFastCash>");
            activity.findViewById(R.id.fastCashButton).performClick();
            awaitDialog(PaymentCompleteDialog.class);
            sale = activity.mTransactionManager.getLastTransaction();
            assertEquals(20.0, sale.getTotal(), 0.001);
            assertTrue(sale.isCash() && sale.toXMLString().contains("<d$20Count>0<"));
        }
    }
}
