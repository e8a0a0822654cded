/*
 * Drives EMVActivity end to end under Robolectric. A PaymentActivity built on a one-beer menu with
 * EMV and real-time enabled yields, through its credit button and tip dialog, the intent that
 * every sale here reuses to open a fresh EMV screen. An AppServer rooted in a temporary folder
 * records what each sale sends. The controller from EmvSwipeReader is used to insert, tap or swipe
 * a card. The helpers run on the test thread: sale opens the screen and waits until the card call
 * succeeds, then approved waits for the completion dialog and checks the result. The server is
 * stopped in a finally block, so a failed assertion does not leave it running.
 */
package com.garbevia.bestring.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.bbpos.bbdevice.BBDeviceController;
import com.garbevia.bestring.R;
import com.garbevia.bestring.app.BestRingApp;
import com.garbevia.bestring.datamodel.ProductItem;
import com.garbevia.bestring.datamodel.ShoppingCart;
import com.garbevia.bestring.userinterface.CaptureSignatureDialog;
import com.garbevia.bestring.userinterface.PaymentCompleteDialog;
import com.garbevia.bestring.userinterface.SingleFieldEntryDialog;
import com.garbevia.bestring.userinterface.TipDetailDialog;
import com.garbevia.standin.AppServer;
import com.garbevia.standin.StandIns;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.function.Predicate;

@RunWith(RobolectricTestRunner.class)
@Config(application = BestRingApp.class)
public class EMVActivityTest {

    /**
     * The folder's root is the server's root, so files written there later, such as
     * declined_cards.txt, are read by the server.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Runs the main looper until the condition holds (the server and the probe answer on other threads). */
    static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Checks at most 500 times, sleeping 20 ms and idling the main looper between checks
        // (about 10 s in all); met keeps the last result, so the assertion fails only if the
        // condition never held, and a condition true at once skips the idle entirely.
        boolean met = false;
        for (int i = 0; i < 500 && !(met = condition.getAsBoolean()); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(met);
    }

    /** A sale on a new EMV screen: the card is presented once the screen's probe has started the reader. */
    static EMVActivity sale(Intent intent, Predicate<BBDeviceController> card) throws Exception {
        // setup() runs create, start and resume, so the screen has begun bringing up its reader
        // before any card is offered.
        EMVActivity emv = Robolectric.buildActivity(EMVActivity.class, intent).setup().get();
        // The card call sits inside the condition, so a call the controller refuses (returns
        // false) is simply tried again on the next poll, and the controller is fetched afresh each
        // time.
        await(() -> card.test(EmvSwipeReader.getEmvSwipeController()));
        return emv;
    }

    static void approved(EMVActivity emv) throws Exception {
        // Both the type and isShowing are checked because the latest dialog can be an earlier one
        // that is no longer shown.
        await(() -> ShadowDialog.getLatestDialog() instanceof PaymentCompleteDialog && ShadowDialog.getLatestDialog().isShowing());
        // The idle after dismissing lets the main-thread work queued by the dismissal run before
        // the result code and finishing state are read.
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Activity.RESULT_OK, shadowOf(emv).getResultCode());
        assertTrue(emv.isFinishing());
    }

    @Test
    public void chipAndTapSalesAreApprovedOnlineAndCancelNeedsTheRemoveCode() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Started before the try so that the finally block always has a server to stop.
        AppServer server = StandIns.app(tmp.getRoot());
        try {
            // The readers are attached before any activity is built, so they are present when the
            // payment and EMV screens start.
            StandIns.attachReaders(app, new int[]{0x0483, 0x5750});
            // Besides EMV and real-time mode, the menu carries RemoveCode 4321, which the cancel
            // step at the end needs.
            StandIns.write(new File(app.getFilesDir(), "main_bar.xml"), "<ClientProductList><Client>Main Bar</Client>"
                    + "<Event>Fest</Event><EMVEnabled>YES</EMVEnabled><RealTime>YES</RealTime><RemoveCode>4321</RemoveCode>"
                    + "<EmployeeDiscountPercentage>0</EmployeeDiscountPercentage><ItemList><Item><ItemDescription>Beer"
                    + "</ItemDescription><ItemPrice>10</ItemPrice><ItemSKU>1</ItemSKU></Item></ItemList><Category><CategoryName>Drinks</CategoryName>"
                    + "<CategoryPage><PageName>1</PageName><CategoryItem>Beer</CategoryItem></CategoryPage></Category></ClientProductList>");
            // The activity is taken before setup so its injected fields, menu and the cart are
            // ready before onCreate runs.
            ActivityController<PaymentActivity> controller = Robolectric.buildActivity(PaymentActivity.class);
            PaymentActivity pay = controller.get();
            ((BestRingApp) app).inject(pay);
            pay.mClientProducts.parseFromXMLFile(app, "main_bar.xml");
            // The cart is a shared instance, so it is cleared before the single $10 beer is added.
            ShoppingCart cart = ShoppingCart.getInstance();
            cart.setMenu(pay.mClientProducts);
            cart.clear();
            ProductItem beer = new ProductItem();
            beer.setDescription("Beer");
            beer.setPrice(10.0);
            cart.addProductItem(beer);
            controller.setup();

            // Credit opens the tip dialog; confirming it starts the EMV screen for a result, and
            // that started intent is reused for each sale below.
            pay.findViewById(R.id.creditButton).performClick();
            ((TipDetailDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.tipOKBtn).performClick();
            Intent intent = shadowOf(pay).getNextStartedActivityForResult().intent;

            // chip: amount, final confirm with the signature, online process, approval
            EMVActivity chip = sale(intent, c -> c.insertCard("4761739001010010", "281231"));
            // For an inserted chip the signature dialog comes before approval; confirming it lets
            // the online step go on.
            await(() -> ShadowDialog.getLatestDialog() instanceof CaptureSignatureDialog);
            ShadowDialog.getLatestDialog().findViewById(R.id.signatureOKButton).performClick();
            approved(chip);
            // The most recently recorded transaction belongs to this sale, so it must name the
            // insert type and carry EMV data.
            String sent = server.transactions.get(server.transactions.size() - 1);
            assertTrue(sent, sent.contains("<emvType>insert</emvType>") && sent.contains("<emvData>"));

            // tap: no final confirm
            approved(sale(intent, c -> c.tapCard("5454545454545454", "281231")));
            sent = server.transactions.get(server.transactions.size() - 1);
            assertTrue(sent, sent.contains("<emvType>tap</emvType>")
                    && sent.contains("<panCaptureMethod>ContactlessChip</panCaptureMethod>"));
            // the reader approved both with the online result it was given
            assertEquals(2, ShadowLog.getLogsForTag(EmvSwipeReader.TAG).stream()
                    .filter(l -> l.msg.endsWith("onReturnTransactionResult1: APPROVED")).count());

            // after a declined swipe, a tap on the same screen is still a tap that gets its online result
            StandIns.write(new File(tmp.getRoot(), "declined_cards.txt"), "4012888888881881");
            EMVActivity retried = sale(intent, c -> c.swipeCard("%B4012888888881881^DOE/JOHN^3012101000000?;4012888888881881=30121010000?"));
            await(() -> "TRANSACTION DECLINED".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
            // Confirming the decline alert leaves this screen open, and the tap presented on it
            // must still be approved, which brings the logged approvals to three.
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            await(() -> EmvSwipeReader.getEmvSwipeController().tapCard("5454545454545454", "281231"));
            approved(retried);
            assertEquals(3, ShadowLog.getLogsForTag(EmvSwipeReader.TAG).stream()
                    .filter(l -> l.msg.endsWith("onReturnTransactionResult1: APPROVED")).count());

            // cancel only with the remove code
            EMVActivity cancelled = Robolectric.buildActivity(EMVActivity.class, intent).setup().get();
            cancelled.findViewById(R.id.cancelBtn).performClick();
            Dialog code = ShadowDialog.getLatestDialog();
            assertTrue(code instanceof SingleFieldEntryDialog);
            EditText field = (EditText) code.findViewById(R.id.singleFieldEntry);
            // A code other than the menu's remove code leaves OK disabled; 4321 enables it, and
            // confirming cancels the sale and finishes the screen.
            field.setText("1234");
            assertFalse(code.findViewById(R.id.singleFieldOKButton).isEnabled());
            field.setText("4321");
            code.findViewById(R.id.singleFieldOKButton).performClick();
            assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
            assertTrue(cancelled.isFinishing());
        } finally {
            // Stops the server even when an assertion above failed.
            server.stop();
        }
    }
}
