/*
 * Exercises PaymentActivity's payment paths: cash, fast cash, a card swiped on the BBPOS reader, a
 * USB HID swiper, manual card entry, and cart-line edits. Each path starts from pay(), which
 * stores login info, writes a one-item menu with extra tags and opens the screen on a two-beer
 * cart. Card sales go to an AppServer in the temporary folder, and mine() keeps only this till's
 * transactions; the cash test prints to a StarPrinterStandIn listening on a loopback address.
 * await polls the main looper until a callable yields a value, and awaitDialog and signAndComplete
 * build on it. SwiperConnection replaces the USB connection so that queued byte arrays arrive as
 * HID reports.
 */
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

import android.app.AlertDialog;
import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.garbevia.bestring.utilities.EncryptionUtilities;
import com.garbevia.bestring.utilities.GeneralUtilities;
import com.garbevia.bestring.userinterface.CaptureSignatureDialog;
import com.garbevia.bestring.userinterface.TipDetailDialog;
import com.garbevia.standin.AppServer;
import com.garbevia.standin.StandIns;
import com.garbevia.tools.devices.impl.CardReaderPeripheral;
import com.garbevia.tools.devices.impl.EmvSwipeReader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The payment jobs, driven from PaymentActivity's buttons, dialogs and readers. */
@RunWith(RobolectricTestRunner.class)
@Config(application = BestRingApp.class)
public class PaymentJobsTest {

    /** PaymentActivity opened on a cart of two $10 beers, the menu carrying the given tags. */
    static PaymentActivity pay(String tags) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Client code 1234 is the transaction ID prefix that mine() filters on.
        LoginInfo.setClientCode(app, "1234");
        LoginInfo.setClerkID(app, "42");
        LoginInfo.setClientName(app, "Main Bar");
        // The try-with-resources closes the file before it is parsed.
        try (FileWriter w = new FileWriter(app.getFileStreamPath("main_bar.xml"))) {
            // The caller's tags are spliced in after Event so each test can switch options on;
            // ModifyCode 1234 is the code the cart-line edits use.
            w.write("<ClientProductList><Client>Main Bar</Client><Event>Fest</Event>" + tags
                    + "<EmployeeDiscountPercentage>0</EmployeeDiscountPercentage><ModifyCode>1234</ModifyCode>"
                    + "<ItemList><Item><ItemDescription>Beer</ItemDescription><ItemPrice>10</ItemPrice><ItemSKU>1</ItemSKU></Item></ItemList>"
                    + "<Category><CategoryName>Drinks</CategoryName><CategoryPage><PageName>1</PageName>"
                    + "<CategoryItem>Beer</CategoryItem></CategoryPage></Category></ClientProductList>");
        }
        // Taken before setup so injection, the menu and the cart are ready before onCreate.
        ActivityController<PaymentActivity> controller = Robolectric.buildActivity(PaymentActivity.class);
        PaymentActivity activity = controller.get();
        ((BestRingApp) app).inject(activity);
        activity.mClientProducts.parseFromXMLFile(app, "main_bar.xml");
        ShoppingCart cart = ShoppingCart.getInstance();
        cart.setMenu(activity.mClientProducts);
        // The cart is a shared instance, so earlier sales in the same test are cleared before two
        // $10 beers make $20.
        cart.clear();
        ProductItem beer = new ProductItem();
        beer.setDescription("Beer");
        beer.setPrice(10.0);
        cart.addProductItem(beer);
        cart.addProductItem(beer);
        // setup() runs the whole lifecycle only once the cart and the menu are filled.
        return controller.setup().get();
    }

    /** Runs the main looper until the condition gives a value (at most 60 s). */
    static <T> T await(Callable<T> condition) throws Exception {
        // Idles, checks and then sleeps 50 ms, until a wall-clock deadline 60 s away; the first
        // non-null value other than Boolean.FALSE is returned, so a callable may answer either
        // with a Boolean or with the object it was waiting for.
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; SystemClock.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = condition.call();
            if (value != null && !Boolean.FALSE.equals(value)) return value;
        }
        throw new AssertionError("timed out");
    }

    static Dialog awaitDialog(Class<?> type) throws Exception {
        // Scans every dialog shown so far rather than only the latest, so it returns the first
        // shown one of that type.
        return await(() -> ShadowDialog.getShownDialogs().stream().filter(type::isInstance).findFirst().orElse(null));
    }

    @Test
    public void cashSaleGivesChangeAndItsReceiptOrEmailAndFastCashSellsTheTotal() throws Exception {
        // Saving this printer makes receipts go to the listener started below on the same address.
        ReceiptPrinter star = new ReceiptPrinter();
        star.setIpAddress("TCP:127.0.0.3");
        star.setPrinterMacAddress("00:11:62:5a:10:01");
        star.setPrinterModel(PrinterModel.STAR);
        star.setPrinterStatus("Printer:Online");
        StarPrinterUtilities.savePrinterInfo(RuntimeEnvironment.getApplication(), star);
        // The printer listener is closed when the try block ends.
        try (StarPrinterStandIn printer = new StarPrinterStandIn("127.0.0.3").start()) {
            PaymentActivity activity = pay("<PrintReceiptOptions><CustomerCopies>1</CustomerCopies></PrintReceiptOptions>");
            activity.findViewById(R.id.cashButton).performClick();
            Dialog cpcd = ShadowDialog.getLatestDialog();
            // $20 plus $5 tendered against the $20 total is the $5.00 change the receipt must
            // show.
            cpcd.findViewById(R.id.incButton$20).performClick();
            cpcd.findViewById(R.id.incButton$5).performClick();
            ((RadioButton) cpcd.findViewById(R.id.printRB)).setChecked(true);
            cpcd.findViewById(R.id.saleCompletionButton).performClick();
            Dialog complete = awaitDialog(PaymentCompleteDialog.class);
            // Each print job is decoded as ISO-8859-1, and the wait ends at the first job
            // containing "Change Due".
            String job = await(() -> printer.jobs().stream().map(b -> new String(b, StandardCharsets.ISO_8859_1)).filter(j -> j.contains("Change Due")).findFirst().orElse(null));
            // After dismissing and idling, the screen must be finishing and the cart emptied.
            complete.dismiss();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(job, job.contains("Change Due:  $5.00"));
            assertTrue(activity.isFinishing() && ShoppingCart.getInstance().getShoppingCartItems().isEmpty());

            // A second sale tendered with exactly one $20 bill and an email receipt.
            activity = pay("");
            activity.findViewById(R.id.cashButton).performClick();
            cpcd = ShadowDialog.getLatestDialog();
            cpcd.findViewById(R.id.incButton$20).performClick();
            ((RadioButton) cpcd.findViewById(R.id.emailRB)).setChecked(true);
            cpcd.findViewById(R.id.saleCompletionButton).performClick();
            // Choosing email opens a single-field dialog for the address, which ends up on the
            // transaction.
            SingleFieldEntryDialog email = (SingleFieldEntryDialog) ShadowDialog.getLatestDialog();
            ((EditText) email.findViewById(R.id.singleFieldEntry)).setText("jane@example.com");
            email.findViewById(R.id.singleFieldOKButton).performClick();
            awaitDialog(PaymentCompleteDialog.class);
            BestRingTransaction sale = activity.mTransactionManager.getLastTransaction();
            assertEquals("jane@example.com", sale.getReceiptAddress());
            // The transaction's XML records one $20 bill counted.
            assertTrue(sale.toXMLString().contains("<d$20Count>1<"));
            assertEquals("CASH", sale.getTransactionType());

            // With EnableFastCash the fast cash button sells the $20 total at once, with no bills
            // counted.
            activity = pay("<EnableFastCash>YES</EnableFastCash>");
            activity.findViewById(R.id.fastCashButton).performClick();
            awaitDialog(PaymentCompleteDialog.class);
            sale = activity.mTransactionManager.getLastTransaction();
            assertEquals(20.0, sale.getTotal(), 0.001);
            assertTrue(sale.isCash() && sale.toXMLString().contains("<d$20Count>0<"));
        }
    }

    /**
     * The root of this folder is the AppServer's root for the card tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The card swiped on the BBPOS reader PaymentActivity armed; the latest dialog after it. */
    static Dialog swipe(String number, String yymm) throws Exception {
        // Idles first so the reader is armed, then builds track 1 and track 2 from the number and
        // the yymm expiry, asserts the controller accepted the swipe, and idles again so the
        // resulting dialog is the latest one.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(EmvSwipeReader.getEmvSwipeController().swipeCard("%B" + number + "^DOE/JOHN^" + yymm
                + "1010000000?;" + number + "=" + yymm + "10100000?"));
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    /** the transactions of this test's till (other runs on the machine may reach the port too) */
    static java.util.List<String> mine(AppServer server) {
        // Keeps only transactions whose ID starts with the client code 1234 that pay() stored.
        return server.transactions.stream().filter(t -> t.contains("<TransactionID>1234-")).collect(java.util.stream.Collectors.toList());
    }

    /** Signs on the signature pad and closes the payment-complete dialog. */
    static void signAndComplete() throws Exception {
        // Draws one stroke on the pad's first child, down at (5,5) and up at (40,20), so the pad
        // holds a signature before OK is pressed.
        CaptureSignatureDialog sign = (CaptureSignatureDialog) ShadowDialog.getLatestDialog();
        android.view.View pad = ((ViewGroup) sign.findViewById(R.id.signaturePad)).getChildAt(0);
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 40, 20, 0));
        sign.findViewById(R.id.signatureOKButton).performClick();
        // Waits for the completion dialog, dismisses it, and idles so the screen's finishing work
        // runs.
        awaitDialog(PaymentCompleteDialog.class).dismiss();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String title(Dialog alert) {
        // Reads an alert's title through its shadow; the dialog must be an AlertDialog.
        return shadowOf((AlertDialog) alert).getTitle().toString();
    }

    @Test
    public void swipedCardTipsSignsAndIsSentAndBadCardsOrAZeroTotalAreRefused() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The USB device is added before pay(), so it is present when the screen starts.
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(StandIns.device(1155, 22352), true);
        AppServer server = StandIns.app(folder.getRoot());
        try {
            // Real-time mode plus signed receipts for swiped cards makes a swipe go through tip,
            // then signature, then the server.
            String tags = "<RealTime>YES</RealTime><SignedReceiptsForSwipedCards>YES</SignedReceiptsForSwipedCards>";
            PaymentActivity activity = pay(tags);
            // After the swipe the tip dialog is the latest; adding $1 must appear as
            // <Tips>1.0</Tips> in the AUTH_CAPTURE sent to the server.
            TipDetailDialog tip = (TipDetailDialog) swipe("4111111111111111", "3012");
            tip.findViewById(R.id.inc$1TipButton).performClick();
            tip.findViewById(R.id.tipOKBtn).performClick();
            signAndComplete();
            String sent = String.join("", mine(server));
            assertTrue(sent, sent.contains("<Tips>1.0</Tips>") && sent.contains("AUTH_CAPTURE"));
            assertTrue(activity.isFinishing() && ShoppingCart.getInstance().getShoppingCartItems().isEmpty());

            activity = pay(tags);
            // The declined list is set to the encrypted, masked form of the card (first six and
            // last four digits shown), so swiping that card gives CARD DECLINED.
            activity.mDeclinedCardList.setList(GeneralUtilities.byteArrayToString(new EncryptionUtilities().encrypt("411111XXXXXX1111".getBytes(), 1)));
            assertEquals("CARD DECLINED", title(swipe("4111111111111111", "3012")));
            activity = pay(tags);
            // Expiry 2001 is in the past, so the message starts with CARD HAS EXPIRED.
            assertTrue(shadowOf((AlertDialog) swipe("4000000000000002", "2001")).getMessage().toString().startsWith("CARD HAS EXPIRED"));
            activity = pay(tags);
            // Emptying the cart after the screen opens leaves a zero total, which the swipe
            // refuses with the incorrect-order-total title.
            ShoppingCart.getInstance().clear();
            assertEquals(app.getString(R.string.dlg_title_incorrect_order_total), title(swipe("4000000000000002", "3012")));
            // Only the first sale reached the server; the three refused ones sent nothing.
            assertEquals(1, mine(server).size());
        } finally {
            server.stop();
        }
    }

    /** The USB swiper's connection: a transfer IN hands over a queued report, or times out. */
    @Implements(UsbDeviceConnection.class)
    public static class SwiperConnection extends ShadowUsbDeviceConnection {
        /**
         * Static and thread-safe, so the test thread can queue reports that the reader's thread
         * takes.
         */
        static final BlockingQueue<byte[]> reports = new LinkedBlockingQueue<>();

        @Implementation
        @Override
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            // Only IN transfers are served from the queue; others fall through to the default
            // shadow.
            if (endpoint.getDirection() != UsbConstants.USB_DIR_IN) return super.bulkTransfer(endpoint, buffer, length, timeout);
            try {
                // Waits up to the caller's timeout in milliseconds and returns -1 when nothing
                // arrives or the wait is interrupted.
                byte[] report = reports.poll(timeout, TimeUnit.MILLISECONDS);
                if (report == null) return -1;
                // Copies exactly length bytes, so a queued report must be at least as long as the
                // requested transfer.
                System.arraycopy(report, 0, buffer, 0, length);
                return length;
            } catch (InterruptedException e) {
                return -1;
            }
        }
    }

    @Test
    @Config(shadows = SwiperConnection.class)
    public void cardSwipedOnTheUsbReaderIsReadTippedAndSent() throws Exception {
        // One HID interface with a single interrupt IN endpoint (address 1, 64-byte packets)
        // inside one configuration.
        UsbInterface hid = new UsbInterface(0, 0, "hid", UsbConstants.USB_CLASS_HID, 0, 0);
        hid.setEndpoints(new Parcelable[]{new UsbEndpoint(UsbConstants.USB_DIR_IN | 1, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 1)});
        UsbConfiguration config = new UsbConfiguration(1, "c", 0, 50);
        config.setInterfaces(new Parcelable[]{hid});
        Application app = RuntimeEnvironment.getApplication();
        // The device carries CardReaderPeripheral's own vendor and product IDs with this
        // configuration.
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(
                StandIns.device(CardReaderPeripheral.VENDOR_ID, CardReaderPeripheral.PRODUCT_ID, config), true);
        AppServer server = StandIns.app(folder.getRoot());
        try {
            PaymentActivity activity = pay("<RealTime>YES</RealTime>");
            // the HID report: status and length of tracks 1-3, then 110 bytes a track from byte 7
            byte[] report = new byte[340];
            String[] tracks = {"%B4761739001010010^DOE/JOHN^3012101000000?", ";4761739001010010=30121010000?"};
            for (int i = 0; i < tracks.length; i++) {
                report[3 + i] = (byte) tracks[i].length();
                System.arraycopy(tracks[i].getBytes(StandardCharsets.US_ASCII), 0, report, 7 + 110 * i, tracks[i].length());
            }
            // Queued after the screen is open; the reader's next IN transfer picks it up.
            SwiperConnection.reports.add(report);
            awaitDialog(TipDetailDialog.class).findViewById(R.id.tipOKBtn).performClick();
            awaitDialog(PaymentCompleteDialog.class).dismiss();
            shadowOf(Looper.getMainLooper()).idle();
            String sent = String.join("", mine(server));
            // No tip was added, so the total sent is the $20 cart, and the card type is sent as
            // visa.
            assertTrue(sent, sent.contains("AUTH_CAPTURE") && sent.contains("<CardType>visa<") && sent.contains("<Total>20.0</Total>"));
            assertTrue(activity.isFinishing() && ShoppingCart.getInstance().getShoppingCartItems().isEmpty());
        } finally {
            server.stop();
        }
    }

    @Test
    public void manualCardEntryRefusesABadNumberOrDateAndSendsTheSignedSale() throws Exception {
        AppServer server = StandIns.app(folder.getRoot());
        try {
            PaymentActivity activity = pay("<RealTime>YES</RealTime>");
            activity.findViewById(R.id.paymentManEntry).performClick();
            Dialog mce = ShadowDialog.getLatestDialog();
            ((EditText) mce.findViewById(R.id.mceLastName)).setText("DOE");
            ((EditText) mce.findViewById(R.id.mceExpiryMonth)).setText("12");
            ((EditText) mce.findViewById(R.id.mceExpiryYear)).setText("30");
            ((EditText) mce.findViewById(R.id.mceCardNumber)).setText("4111111111111112");
            mce.findViewById(R.id.mceCompletionButton).performClick();
            assertEquals("CHECK CARD INFO", title(ShadowDialog.getLatestDialog()));
            ((EditText) mce.findViewById(R.id.mceCardNumber)).setText("4761739001010010");
            ((EditText) mce.findViewById(R.id.mceExpiryYear)).setText("20");
            mce.findViewById(R.id.mceCompletionButton).performClick();
            assertEquals("EXPIRED CARD", title(ShadowDialog.getLatestDialog()));
            ((EditText) mce.findViewById(R.id.mceExpiryYear)).setText("30");
            mce.findViewById(R.id.mceCompletionButton).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.tipOKBtn).performClick();
            signAndComplete();
            String sent = String.join("", mine(server));
            // The sent sale must carry the signature drawn in signAndComplete.
            assertTrue(sent, sent.contains("AUTH_CAPTURE") && sent.contains("<Total>20.0</Total>") && sent.contains("<Signature>"));
            assertTrue(activity.isFinishing() && ShoppingCart.getInstance().getShoppingCartItems().isEmpty());
        } finally {
            server.stop();
        }
    }

    /** Opens the line's modification dialog from the cart list, with the code typed in. */
    static Dialog edit(PaymentActivity activity, int line, String code) {
        android.widget.ListView list = (android.widget.ListView) activity.findViewById(R.id.paymentCartList);
        // The row's view comes from the adapter, so the click reaches the list's item listener as
        // a real tap would.
        list.performItemClick(list.getAdapter().getView(line, null, list), line, line);
        Dialog imd = ShadowDialog.getLatestDialog();
        EditText codeEntry = (EditText) imd.findViewById(R.id.adminCodeText);
        codeEntry.setText(code);
        // After setText, a SHIFT key-up is sent to the code field, as typing would send, so any
        // handling tied to key events on that field runs.
        codeEntry.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_SHIFT_LEFT));
        return imd;
    }

    @Test
    public void cartLineQuantityAndCompAndDiscountBehindTheModifyCode() throws Exception {
        PaymentActivity activity = pay("<EmployeeDiscountPercentage>0.5</EmployeeDiscountPercentage><RemoveCode>4321</RemoveCode>");
        ShoppingCart cart = ShoppingCart.getInstance();
        // An empty code still allows the quantity change: the second zoom control raises the cart
        // to $30.
        Dialog imd = edit(activity, 0, "");
        ((ViewGroup) imd.findViewById(R.id.zoomControls1)).getChildAt(1).performClick();
        imd.findViewById(R.id.modButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(30.0, cart.getGrandTotal(), 0.001);

        // A wrong code leaves both comp and the modify button disabled.
        imd = edit(activity, 0, "999");
        assertTrue(!imd.findViewById(R.id.compRB).isEnabled() && !imd.findViewById(R.id.modButton).isEnabled());
        imd = edit(activity, 0, "1234");
        ((RadioButton) imd.findViewById(R.id.compRB)).setChecked(true);
        imd.findViewById(R.id.modButton).performClick();
        imd = edit(activity, 1, "1234");
        ((RadioButton) imd.findViewById(R.id.discountRB)).setChecked(true);
        imd.findViewById(R.id.modButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After comp and discount the total is $15, spread over three cart lines.
        assertEquals(15.0, cart.getGrandTotal(), 0.001);
        assertEquals(3, ((android.widget.ListView) activity.findViewById(R.id.paymentCartList)).getAdapter().getCount());
    }
}
