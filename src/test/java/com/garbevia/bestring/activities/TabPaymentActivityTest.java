package com.garbevia.bestring.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.acs.smartcard.Reader;
import com.garbevia.bestring.R;
import com.garbevia.bestring.app.BestRingApp;
import com.garbevia.bestring.daos.BatchedTransactionDao;
import com.garbevia.bestring.datamodel.BestRingTab;
import com.garbevia.bestring.datamodel.ReceiptPrinter;
import com.garbevia.bestring.enums.PrinterModel;
import com.garbevia.bestring.userinterface.CaptureSignatureDialog;
import com.garbevia.bestring.userinterface.PaymentCompleteDialog;
import com.garbevia.bestring.userinterface.SelectCashlessMethodDialog;
import com.garbevia.bestring.utilities.GeneralUtilities;
import com.garbevia.bestring.utilities.starprinter.StarPrinterUtilities;
import com.garbevia.standin.AppServer;
import com.garbevia.standin.StandIns;
import com.garbevia.standin.printer.StarPrinterStandIn;
import com.garbevia.tools.devices.FCSDeviceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.OkUrlFactory;
import com.sun.net.httpserver.HttpServer;
import com.garbevia.tools.devices.impl.EmvSwipeReader;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Robolectric builds the app's own BestRingApp as the Application, so screens can use whatever it
 * sets up.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = BestRingApp.class)
public class TabPaymentActivityTest {

    /** More menu settings for the next tab screen. */
    static String menu = "";
    /**
     * Set by wristband, which returns the dialog rather than the screen, so a test can still reach
     * the payment screen it opened.
     */
    static TabPaymentActivity paying;

    /** The tab screen's first tab opened for payment, under a menu with coupons and service fees. */
    static TabPaymentActivity payFirstTab(String... tabs) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The tab list is opened with these tab names first; the menu is written and parsed
        // afterwards onto that screen's own mClientProducts.
        TabHomeActivity home = TabHomeActivityTest.tabHome(tabs);
        // ModifyCode 1234 is the admin code the coupon and cash tests type, and the one Beer at
        // price 10 matches the $10.00 tab total asserted across the tests.
        StandIns.write(app.getFileStreamPath("main_bar.xml"), "<ClientProductList><Client>Main Bar</Client><Event>Fest</Event>"
                + "<EmployeeDiscountPercentage>0</EmployeeDiscountPercentage><ModifyCode>1234</ModifyCode><RemoveCode>9999</RemoveCode>"
                + "<AddCoupon>YES</AddCoupon><DisplayServiceFee>YES</DisplayServiceFee><EnableFastCash>YES</EnableFastCash><EnableRFID>YES</EnableRFID>" + menu
                + "<ItemList><Item><ItemDescription>Beer</ItemDescription><ItemPrice>10</ItemPrice><ItemSKU>1</ItemSKU></Item></ItemList>"
                + "<Category><CategoryName>Drinks</CategoryName><CategoryPage><PageName>1</PageName>"
                + "<CategoryItem>Beer</CategoryItem></CategoryPage></Category></ClientProductList>");
        home.mClientProducts.parseFromXMLFile(app, "main_bar.xml");
        // Row 0 is selected before the payment button is pressed, so the first listed tab is the
        // one paid.
        TabHomeActivityTest.click((ListView) home.findViewById(R.id.BestRingTabList), 0);
        home.findViewById(R.id.BestRingTabPaymentButton).performClick();
        // The payment screen is built from the intent the tab list started for a result, and setup
        // takes it through its whole lifecycle.
        return Robolectric.buildActivity(TabPaymentActivity.class,
                shadowOf(home).getNextStartedActivityForResult().intent).setup().get();
    }

    static String text(TabPaymentActivity pay, int id) {
        // The cast means the id must name a TextView or a subclass, otherwise ClassCastException
        // is thrown.
        return ((TextView) pay.findViewById(id)).getText().toString();
    }

    @Test
    public void gratuityServiceFeeCouponAndBillOnTheOpenTab() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ReceiptPrinter star = new ReceiptPrinter();
        star.setIpAddress("TCP:127.0.0.1");
        star.setPrinterMacAddress("00:11:62:5a:10:01");
        star.setPrinterStatus("Printer:Online");
        star.setPrinterModel(PrinterModel.STAR);
        StarPrinterUtilities.savePrinterInfo(app, star);
        StarPrinterStandIn printer = StandIns.bind(() -> new StarPrinterStandIn("127.0.0.1").start());
        try {
            TabPaymentActivity pay = payFirstTab("Ann");
            assertEquals("TAB SUMMARY: 1 Items  Total: $10.00", text(pay, R.id.tabPaymentCartSummaryText));

            ArrayList<View> found = new ArrayList<>();
            // The gratuity control is found by its text rather than by id, and the first matching
            // view is clicked.
            pay.getWindow().getDecorView().findViewsWithText(found, "Gratuity", View.FIND_VIEWS_WITH_TEXT);
            found.get(0).performClick();
            Dialog d = ShadowDialog.getLatestDialog();
            // Two $1 steps give the $2.00 gratuity asserted after OK.
            d.findViewById(R.id.inc$1TipButton).performClick();
            d.findViewById(R.id.inc$1TipButton).performClick();
            d.findViewById(R.id.tipOKBtn).performClick();
            assertEquals("$2.00", text(pay, R.id.gratuity_value));

            pay.findViewById(R.id.tabPaymentServiceFee).performClick();
            d = ShadowDialog.getLatestDialog();
            // Twenty percent of the $10 tab gives the $2.00 fee, and the saved tab keeps the
            // percentage 20.
            d.findViewById(R.id.option_20).performClick();
            d.findViewById(R.id.btn_ok).performClick();
            assertEquals("$2.00", text(pay, R.id.service_fee_value));

            pay.findViewById(R.id.tabPaymentApplyCouponButton).performClick();
            d = ShadowDialog.getLatestDialog();
            ((EditText) d.findViewById(R.id.couponName)).setText("HAPPY HOUR");
            ((EditText) d.findViewById(R.id.couponAmount)).setText("5");
            ((EditText) d.findViewById(R.id.couponAdminCode)).setText("1234");
            // The admin code matches the menu's ModifyCode, so the $5 coupon is accepted and shown
            // as the discount.
            d.findViewById(R.id.couponOKButton).performClick();
            assertEquals("$5.00", text(pay, R.id.tabPaymentDiscountAmountValue));

            // The tab is read back from storage to prove the tip, fee percentage and coupon were
            // saved on it, not only shown.
            BestRingTab saved = pay.openTabs.getTabs(true, pay).get(0);
            assertEquals(2.0, saved.getTips(), 0.001);
            assertEquals(20, saved.getServiceFeePercentage());
            assertEquals(5.0, saved.getCoupon().getAmount(), 0.001);

            pay.findViewById(R.id.tabPaymentPrint).performClick();
            String bill = "";
            // The loop polls up to 500 rounds of 20 ms, about 10 s, decoding the latest printer
            // job as ISO-8859-1 until it names the tab.
            for (int i = 0; i < 500 && !bill.contains("TAB ID: Ann"); i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
                bill = printer.jobs().isEmpty() ? "" : new String(printer.jobs().get(printer.jobs().size() - 1), "ISO-8859-1");
            }
            assertTrue(bill, bill.contains("TAB ID: Ann") && bill.contains("*** TAB SUMMARY ***"));
            // The print task must finish before finally closes the printer.
            printsEnded();
        } finally {
            printer.close();
        }
    }

    /** Waits for the print tasks to end while the printer is still there, so none fails in a later test. */
    static void printsEnded() throws InterruptedException {
        // Every live thread's stack is scanned for a frame naming PrintStarPrinterReceiptTask, and
        // the loop continues until none is left.
        while (Thread.getAllStackTraces().values().stream().anyMatch(s -> Arrays.toString(s).contains("PrintStarPrinterReceiptTask"))) {
            Thread.sleep(20);
        }
        // The extra 100 ms and the idle let callbacks the task posted to the main thread run
        // before the caller goes on.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the sale's completion summary, closes it and gives the tab screen's result. */
    static int completed(TabPaymentActivity pay) throws InterruptedException {
        // The loop waits up to 250 rounds of 20 ms, about 5 s, for the completion summary; the
        // latest dialog is dismissed either way, so a missing summary shows up as the isFinishing
        // assertion failing.
        for (int i = 0; i < 250 && !(ShadowDialog.getLatestDialog() instanceof PaymentCompleteDialog); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The screen is expected to finish once the summary is dismissed, and its result code is
        // returned for the caller to check.
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(pay.isFinishing());
        return shadowOf(pay).getResultCode();
    }

    @Test
    public void tabIsCashedOutOrFastCashedOutBehindTheAdminCode() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BatchedTransactionDao batch = new BatchedTransactionDao(app);
        // The count is taken before the sale, so the +1 and +2 checks hold whatever earlier tests
        // left in the batch.
        long logged = batch.getBatchedTransactionsCount();
        TabPaymentActivity pay = payFirstTab("Ann", "Bob");
        pay.findViewById(R.id.cashButton).performClick();
        // Cash sits behind the admin code; 1234 is the ModifyCode from payFirstTab's menu.
        TabHomeActivityTest.adminCode("1234");
        Dialog d = ShadowDialog.getLatestDialog();
        // Nothing has been tendered yet, so completion stays off until an amount is added.
        assertFalse(d.findViewById(R.id.saleCompletionButton).isEnabled());
        // A $20 tender covers the $10 tab, while the logged CASH total stays $10.
        d.findViewById(R.id.incButton$20).performClick();
        d.findViewById(R.id.saleCompletionButton).performClick();
        assertEquals(Activity.RESULT_OK, completed(pay));
        assertEquals(logged + 1, batch.getBatchedTransactionsCount());
        assertEquals("CASH", pay.mTransactionManager.getLastTransaction().getTransactionType());
        assertEquals(10.0, pay.mTransactionManager.getLastTransaction().getTotal(), 0.001);

        // No names are passed this time; the summary check confirms a $10 tab is still open to
        // pay.
        pay = payFirstTab();
        assertEquals("TAB SUMMARY: 1 Items  Total: $10.00", text(pay, R.id.tabPaymentCartSummaryText));
        // The test clicks nothing between the admin code and the completion summary, and the batch
        // grows by a second transaction.
        pay.findViewById(R.id.fastCashButton).performClick();
        TabHomeActivityTest.adminCode("1234");
        assertEquals(Activity.RESULT_OK, completed(pay));
        assertEquals(logged + 2, batch.getBatchedTransactionsCount());
        // A null from getTabs is taken to mean no open tab is left.
        assertEquals(null, pay.openTabs.getTabs(true, pay));
    }

    @Test
    public void cashedOutTabPrintsTheChangeDue() throws Exception {
        ReceiptPrinter star = new ReceiptPrinter();
        star.setIpAddress("TCP:127.0.0.1");
        star.setPrinterMacAddress("00:11:62:5a:10:01");
        star.setPrinterStatus("Printer:Online");
        star.setPrinterModel(PrinterModel.STAR);
        StarPrinterUtilities.savePrinterInfo(RuntimeEnvironment.getApplication(), star);
        // One customer copy is requested so the cash sale prints a receipt; finally resets the
        // menu for later tests.
        menu = "<PrintReceiptOptions><CustomerCopies>1</CustomerCopies></PrintReceiptOptions>";
        try (StarPrinterStandIn printer = StandIns.bind(() -> new StarPrinterStandIn("127.0.0.1").start())) {
            TabPaymentActivity pay = payFirstTab("Ann");
            pay.findViewById(R.id.cashButton).performClick();
            TabHomeActivityTest.adminCode("1234");
            Dialog d = ShadowDialog.getLatestDialog();
            d.findViewById(R.id.incButton$20).performClick();
            // printRB selects a printed receipt before the sale is completed.
            d.findViewById(R.id.printRB).performClick();
            d.findViewById(R.id.saleCompletionButton).performClick();
            String receipt = "";
            // The loop polls about 10 s for the latest job to contain the change line.
            for (int i = 0; i < 500 && !receipt.contains("Change Due"); i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
                receipt = printer.jobs().isEmpty() ? "" : new String(printer.jobs().get(printer.jobs().size() - 1), "ISO-8859-1");
            }
            // $20 tendered on the $10 tab leaves $10.00 change.
            assertTrue(receipt, receipt.contains("Change Due:  $10.00"));
            printsEnded();
        } finally {
            menu = "";
        }
    }

    @Test
    public void cardTabIsPaidWithTheCardOnFile() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BatchedTransactionDao batch = new BatchedTransactionDao(app);
        long logged = batch.getBatchedTransactionsCount();
        // The tab name carries a card number and a holder name after a slash, and the tab is paid
        // with that card on file without any card being read.
        TabPaymentActivity pay = payFirstTab("4111111111111111/JOHN SMITH");
        pay.findViewById(R.id.creditButton).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        // One $1 tip makes the $11.00 total logged for the sale.
        d.findViewById(R.id.inc$1TipButton).performClick();
        d.findViewById(R.id.tipOKBtn).performClick();
        assertEquals(Activity.RESULT_OK, completed(pay));
        assertEquals(logged + 1, batch.getBatchedTransactionsCount());
        assertEquals(11.0, pay.mTransactionManager.getLastTransaction().getTotal(), 0.001);
    }

    @Test
    public void unknownWristbandIsRefusedWithoutATagList() throws Exception {
        // No tag list is written, so the presented tag matches nothing and the refusal alert comes
        // up.
        wristband(AlertDialog.class);
        assertEquals("TAG NOT FOUND", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());
    }

    /** Ann's tab open for payment, a wristband held to the attached NFC reader; waits for the dialog it brings. */
    static Dialog wristband(Class<? extends Dialog> expected) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        UsbManager usb = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        // A USB device with these vendor and product ids is registered as attached with permission
        // granted, so FCSDeviceManager.init finds it.
        shadowOf(usb).addOrUpdateUsbDevice(new UsbDevice.Builder("/dev/bus/usb/001/3", 0x072F, 0x2200, 0, 0, 0, "m", "p", "1",
                new UsbConfiguration[0], "s", false, false, false, false, false).build(new IUsbSerialReader.Default()), true);
        FCSDeviceManager.init(app);
        // The screen is kept in the static paying, because this helper returns the dialog.
        paying = payFirstTab("Ann");
        // presentTag is retried every 10 ms, up to 200 times, until it reports true.
        for (int i = 0; i < 200 && !Reader.presentTag("04A1B2C3D4"); i++) {
            Thread.sleep(10);
        }
        // The helper then waits up to about 5 s for a dialog of the expected class; the latest
        // dialog is returned even if that class never showed, leaving the caller's cast or
        // assertion to fail.
        for (int i = 0; i < 250 && !expected.isInstance(ShadowDialog.getLatestDialog()); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void wristbandPaysTheTabFromItsLoadedFunds() throws Exception {
        File data = Files.createTempDirectory("app").toFile();
        // The steps below use the 11.0 in this row as the $11 loaded on the tag and 4321 as its
        // PIN.
        StandIns.write(new File(data, "storedvalue/" + GeneralUtilities.getRFIDTableName("fest") + ".csv"),
                "04A1B2C3D4,a@b.c,1111,1,0,0,0,0,null,11.0,4321,a@b.c,visa\n");
        // The temp folder becomes the app server's data, and the server records each transaction
        // it receives.
        AppServer server = StandIns.app(data);
        menu = "<StoredValueCurrencyEnabled>YES</StoredValueCurrencyEnabled>";
        try {
            Dialog d = wristband(SelectCashlessMethodDialog.class);
            ((RadioGroup) d.findViewById(R.id.cashless_options)).check(R.id.option_sv_currency);
            d.findViewById(R.id.btn_ok).performClick();
            d = ShadowDialog.getLatestDialog();
            // Before any tip, the grand total equals the $10 tab.
            assertEquals("$10.00", ((TextView) d.findViewById(R.id.tipGrandTotalValue)).getText().toString());
            // a $2 tip takes the $10 tab past the $11 loaded: OK stays off; back to $1 it goes through
            d.findViewById(R.id.inc$1TipButton).performClick();
            d.findViewById(R.id.inc$1TipButton).performClick();
            assertFalse(d.findViewById(R.id.tipOKBtn).isEnabled());
            d.findViewById(R.id.dec$1TipButton).performClick();
            d.findViewById(R.id.tipOKBtn).performClick();
            d = ShadowDialog.getLatestDialog();
            ((EditText) d.findViewById(R.id.verifyRfidPin)).setText("4321");
            d.findViewById(R.id.verifyRfidOKButton).performClick();
            assertEquals(Activity.RESULT_OK, completed(paying));
            // Exactly one upload is expected, carrying the $10 tab plus the $1 tip.
            assertEquals(1, server.transactions.size());
            assertTrue(server.transactions.get(0), server.transactions.get(0).contains("<Total>11.0</Total>"));
        } finally {
            menu = "";
            server.stop();
        }
    }

    @Test
    public void swipedCardNotProcessedOrTimedOutLeavesCashAgain() throws Exception {
        try {
            OkUrlFactory okHttp = new OkUrlFactory(new OkHttpClient());
            // http connections are routed through OkHttp; the JDK lets the factory be set only
            // once per JVM and throws an Error after that, which is why the Error is swallowed.
            URL.setURLStreamHandlerFactory(protocol -> protocol.equals("http") ? okHttp.createURLStreamHandler(protocol) : null);
        } catch (Error alreadySet) {
            // once a JVM, as StandIns.app does
        }
        // The handler below answers every path on this port.
        HttpServer server = StandIns.bind(() -> HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 0));
        // The flag is held in an array so the handler lambda can see the change made in each round
        // of the loop.
        boolean[] hang = {false};
        server.createContext("/", exchange -> {
            if (hang[0] && !exchange.getRequestURI().getPath().startsWith("/Poke")) return; // no answer: the upload times out
            // Poke requests get a fixed body, and every other path gets the error text that fails
            // the sale.
            byte[] answer = (exchange.getRequestURI().getPath().startsWith("/Poke") ? "TUANIS" : "Error: Transaction not logged").getBytes();
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        Application app = RuntimeEnvironment.getApplication();
        UsbManager usb = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        // A second USB device, with different ids, is registered for FCSDeviceManager.init, which
        // lets the swipe controller used below take a swiped card.
        shadowOf(usb).addOrUpdateUsbDevice(new UsbDevice.Builder("/dev/bus/usb/001/2", 1155, 22352, 0, 0, 0, "m", "p", "1",
                new UsbConfiguration[0], "s", false, false, false, false, false).build(new IUsbSerialReader.Default()), true);
        FCSDeviceManager.init(app);
        // RealTime makes the swiped sale upload at once, so the server's answer decides the alert.
        menu = "<RealTime>YES</RealTime>";
        try {
            TabPaymentActivity pay = payFirstTab("Ann");
            // In the first round the server answers with the error text, giving TRANSACTION ERROR;
            // in the second it stays silent, giving SERVER TIMEOUT.
            for (String title : new String[] {"TRANSACTION ERROR", "SERVER TIMEOUT"}) {
                hang[0] = title.equals("SERVER TIMEOUT");
                shadowOf(Looper.getMainLooper()).idle();
                EmvSwipeReader.getEmvSwipeController().swipeCard("%B4761739001010010^DOE/JOHN^4012101000000?;4761739001010010=40121010000?");
                shadowOf(Looper.getMainLooper()).idle();
                // The cash button stays hidden while the swiped sale is pending.
                assertEquals(View.INVISIBLE, pay.findViewById(R.id.cashButton).getVisibility());
                ShadowDialog.getLatestDialog().findViewById(R.id.tipOKBtn).performClick();
                // The loop waits up to 2000 rounds of 20 ms, about 40 s, which leaves time for the
                // upload to time out.
                for (int i = 0; i < 2000 && !(ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()); i++) {
                    Thread.sleep(20);
                    shadowOf(Looper.getMainLooper()).idle();
                }
                AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
                assertEquals(title, shadowOf(error).getTitle());
                error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                // Dismissing the error brings cash back, so the same tab can be swiped again in
                // the next round.
                assertEquals(View.VISIBLE, pay.findViewById(R.id.cashButton).getVisibility());
            }
        } finally {
            menu = "";
            server.stop(0);
        }
    }

    @Test
    public void tabIsClosedWithANewManuallyEnteredCard() throws Exception {
        // The server starts with an empty data folder and only records what it receives.
        AppServer server = StandIns.app(Files.createTempDirectory("app").toFile());
        menu = "<RealTime>YES</RealTime>";
        try {
            TabPaymentActivity pay = payFirstTab("Ann");
            pay.findViewById(R.id.tabPaymentManEntry).performClick();
            Dialog mce = ShadowDialog.getLatestDialog();
            ((EditText) mce.findViewById(R.id.mceLastName)).setText("DOE");
            ((EditText) mce.findViewById(R.id.mceExpiryMonth)).setText("12");
            ((EditText) mce.findViewById(R.id.mceExpiryYear)).setText("30");
            ((EditText) mce.findViewById(R.id.mceCardNumber)).setText("4761739001010010");
            mce.findViewById(R.id.mceCompletionButton).performClick();
            // The tip dialog is accepted with no tip, so the capture carries the bare $10.
            ShadowDialog.getLatestDialog().findViewById(R.id.tipOKBtn).performClick();
            // Signing and closing the completion steps is left to PaymentJobsTest.signAndComplete.
            PaymentJobsTest.signAndComplete();
            assertTrue(pay.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(pay).getResultCode());
            assertEquals(null, pay.openTabs.getTabs(true, pay));
            String sent = server.transactions.get(server.transactions.size() - 1);
            // The last upload must be an AUTH_CAPTURE for $10.0 that carries a signature.
            assertTrue(sent, sent.contains("AUTH_CAPTURE") && sent.contains("<Total>10.0</Total>") && sent.contains("<Signature>"));
        } finally {
            menu = "";
            server.stop();
        }
    }

    @Test
    public void tabIsClosedWithAChipCard() throws Exception {
        AppServer server = StandIns.app(Files.createTempDirectory("app").toFile());
        // A reader with these ids is attached for the chip flow, and EMVEnabled turns chip payment
        // on for the credit button.
        StandIns.attachReaders(RuntimeEnvironment.getApplication(), new int[]{0x0483, 0x5750});
        menu = "<EMVEnabled>YES</EMVEnabled>";
        try {
            TabPaymentActivity pay = payFirstTab("Ann");
            pay.findViewById(R.id.creditButton).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.tipOKBtn).performClick();
            // The credit button started the chip screen for a result; its intent is used both to
            // build that screen and to hand its result back.
            android.content.Intent intent = shadowOf(pay).getNextStartedActivityForResult().intent;
            // sale drives the chip screen with a card inserted under this number and expiry.
            EMVActivity chip = EMVActivityTest.sale(intent, c -> c.insertCard("4761739001010010", "281231"));
            EMVActivityTest.await(() -> ShadowDialog.getLatestDialog() instanceof CaptureSignatureDialog);
            ShadowDialog.getLatestDialog().findViewById(R.id.signatureOKButton).performClick();
            EMVActivityTest.approved(chip);
            // Robolectric does not return activity results by itself, so receiveResult feeds the
            // chip screen's result code to the tab screen, which then closes the tab.
            shadowOf(pay).receiveResult(intent, shadowOf(chip).getResultCode(), null);
            assertTrue(pay.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(pay).getResultCode());
            assertEquals(null, pay.openTabs.getTabs(true, pay));
            String sent = server.transactions.get(server.transactions.size() - 1);
            // The upload is marked as an inserted card and names the tab Ann.
            assertTrue(sent, sent.contains("<emvType>insert</emvType>") && sent.contains("<TabName>Ann<"));
        } finally {
            menu = "";
            server.stop();
        }
    }
}
