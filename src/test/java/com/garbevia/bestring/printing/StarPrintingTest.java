package com.garbevia.bestring.printing;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;

import com.garbevia.bestring.activities.PaymentActivity;
import com.garbevia.bestring.app.BestRingApp;
import com.garbevia.bestring.datamodel.BestRingTab;
import com.garbevia.bestring.datamodel.ClientProducts;
import com.garbevia.bestring.datamodel.EncryptedPaymentData;
import com.garbevia.bestring.datamodel.ReceiptPrinter;
import com.garbevia.bestring.datamodel.Signature;
import com.garbevia.bestring.enums.PrinterModel;
import com.garbevia.bestring.interfaces.PrintStarPrinterReceiptTaskListener;
import com.garbevia.bestring.transaction.BestRingTransaction;
import com.garbevia.bestring.utilities.GeneralUtilities;
import com.garbevia.bestring.utilities.starprinter.StarPrinterUtilities;
import com.garbevia.bestring.utilities.starprinter.StarPrinterUtilities.PrintOption;
import com.garbevia.standin.printer.StarPrinterStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = BestRingApp.class)
public class StarPrintingTest implements PrintStarPrinterReceiptTaskListener {

    private Activity activity;
    private StarPrinterStandIn printer;
    private String result;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ReceiptPrinter star = new ReceiptPrinter();
        star.setIpAddress("TCP:127.0.0.1");
        star.setPrinterMacAddress("00:11:62:5a:10:01");
        star.setPrinterModel(PrinterModel.STAR);
        star.setPrinterStatus("Printer:Online");
        StarPrinterUtilities.savePrinterInfo(activity, star);
        printer = new StarPrinterStandIn("127.0.0.1").start();
    }

    @Override
    public void printReceiptComplete(PrintOption option, String result) {
        this.result = result;
    }

    @After
    public void tearDown() {
        printer.close();
    }

    /** Runs a print through the app's print dispatch and gives the printer's new job. */
    private String print(Runnable print) throws Exception {
        result = null;
        int jobs = printer.jobs().size();
        print.run();
        Sales.await(() -> result);
        List<byte[]> all = printer.jobs();
        return all.size() > jobs ? Sales.text(all.get(all.size() - 1)) : null;
    }

    @Test
    public void saleReceiptPrintsMerchantCopyThenDrawerThenCustomerCopy() throws Exception {
        BestRingTransaction sale = Sales.sale(activity);
        String job = print(() -> GeneralUtilities.printReceipt(sale, activity, this, Sales.menu()));
        assertEquals("SUCCESS", result);
        int merchant = job.indexOf("*** MERCHANT COPY ***"), customer = job.indexOf("*** CUSTOMER COPY ***");
        assertTrue(job.contains("Burger\tREGULAR PRICE\t    $17.00") && merchant > 0 && job.indexOf('\u0007', merchant) < customer);
        assertTrue(job.contains("Change Due:") && job.contains("ORDER ID:42-7"));
    }

    @Test
    public void cashDrawerOpens() throws Exception {
        assertEquals("\u0007", print(() -> GeneralUtilities.openCashDrawer(activity, this, Sales.menu())));
        assertEquals("SUCCESS", result);
    }

    @Test
    public void tabBillPrintsTabSummary() throws Exception {
        BestRingTransaction sale = Sales.sale(activity);
        BestRingTab tab = new BestRingTab(activity, "Table 5", true, false, Sales.menu());
        tab.getItems().addAll(Sales.items());
        String job = print(() -> GeneralUtilities.printTab(tab, sale, activity, this, Sales.menu()));
        assertTrue(job, job.contains("TAB ID: Table 5") && job.contains("Items Sold: 4") && job.contains("*** TAB SUMMARY ***"));
    }

    @Test
    public void lastTabItemsPrintWithOnlyTheHeadingBold() throws Exception {
        ClientProducts menu = Sales.menu();
        BestRingTab tab = new BestRingTab(activity, "Table 5", true, false, menu);
        String job = print(() -> GeneralUtilities.printLastTabItems("42", tab, Sales.items(), activity, this, menu));
        assertTrue(job.contains("Items Count: 3") && job.contains("TAB NAME: Table 5"));
        assertTrue(job.contains("\u001bEITEM") && job.contains("\u001bFBurger") && job.contains("\u001bFLager"));
    }

    @Test
    public void paperEmptyFailsThePrintAndTheSignatureGoesNoFurther() throws Exception {
        printer.state(StarPrinterStandIn.State.PAPER_EMPTY);
        BestRingTransaction signed = Sales.sale(activity);
        signed.setCash(false);
        signed.setEpd(new EncryptedPaymentData("4111111111111111", "SMITH/JOHN", "12", "30"));
        signed.setSignature(new Signature(Signature.encodeTobase64(Bitmap.createBitmap(80, 20, Bitmap.Config.ARGB_8888))));
        PaymentActivity payment = Robolectric.buildActivity(PaymentActivity.class).setup().get();
        GeneralUtilities.printReceipt(signed, payment, payment, Sales.menu());
        AlertDialog failed = Sales.await(() -> {
            AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
            return latest instanceof ProgressDialog ? null : latest;
        });
        assertEquals("PRINT FAILED", shadowOf(failed).getTitle().toString());
        assertTrue(printer.jobs().isEmpty() && shadowOf(failed).getMessage().toString().startsWith("CANNOT CONNECT TO PRINTER 0.1"));

        printer.state(StarPrinterStandIn.State.ONLINE);
        BestRingTransaction unsigned = Sales.sale(activity);
        unsigned.setCash(false);
        unsigned.setEpd(new EncryptedPaymentData("4111111111111111", "DOE/JANE", "12", "30"));
        String job = print(() -> GeneralUtilities.printReceipt(unsigned, activity, this, Sales.menu()));
        assertEquals("SUCCESS", result);
        assertFalse("another customer's signature printed", job.contains("\u001b*rB\r\n\r\nCREDIT"));
    }
}
