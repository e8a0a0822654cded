/*
 * Checks PIN verification on an RFID payment: a transaction is built with PIN 4321 and real-time
 * mode off, and the batched-transaction count is read before the dialog opens. A wrong PIN must
 * leave the dialog open, show an AlertDialog and batch nothing. The right PIN must add exactly one
 * batched transaction and lead to a PaymentCompleteDialog. Dismissing that dialog must make the
 * listener hear paymentComplete and nothing else.
 */
package com.garbevia.bestring.userinterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;

import com.garbevia.bestring.R;
import com.garbevia.bestring.app.BestRingApp;
import com.garbevia.bestring.daos.BatchedTransactionDao;
import com.garbevia.bestring.datamodel.ClientProducts;
import com.garbevia.bestring.datamodel.DeviceInfo;
import com.garbevia.bestring.interfaces.VerifyRFIDDialogListener;
import com.garbevia.bestring.transaction.BestRingTransaction;
import com.garbevia.bestring.transaction.TransactionManager;
import com.garbevia.bestring.utilities.GeneralUtilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(application = BestRingApp.class)
public class VerifyRFIDDialogTest {

    /**
     * Names of the listener methods called, in order, filled by the proxy below.
     */
    private final ArrayList<String> heard = new ArrayList<>();

    @Test
    public void wrongPinIsRefusedAndTheRightOneSendsTheTransaction() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BestRingTransaction brt = new BestRingTransaction();
        brt.setTransactionType("RFID");
        brt.setRFIDTag("04A1B2C3");
        brt.setRfidPin("4321");
        brt.setRealTimeMode(GeneralUtilities.RealTimeMode.OFF);
        brt.setDeviceInfo(new DeviceInfo(activity));
        brt.setTransactionID("C1-1");
        brt.setEventName("Fest");
        BatchedTransactionDao batch = new BatchedTransactionDao(activity);
        // Counts are compared against this baseline, since the table may already hold rows.
        long before = batch.getBatchedTransactionsCount();

        VerifyRFIDDialog dialog = new VerifyRFIDDialog(activity, brt, false, null,
                new TransactionManager(activity), new ClientProducts());
        // A dynamic proxy records the name of whichever VerifyRFIDDialogListener method is
        // invoked, without implementing each one by hand.
        dialog.setListener((VerifyRFIDDialogListener) java.lang.reflect.Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class[] {VerifyRFIDDialogListener.class},
                (proxy, method, args) -> heard.add(method.getName())));
        dialog.show();
        EditText pin = (EditText) dialog.findViewById(R.id.verifyRfidPin);
        pin.setText("1234");
        dialog.findViewById(R.id.verifyRfidOKButton).performClick();
        assertTrue(dialog.isShowing());
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals(before, batch.getBatchedTransactionsCount());

        pin.setText("4321");
        dialog.findViewById(R.id.verifyRfidOKButton).performClick();
        Dialog shown = null;
        // Polls up to 200 times at 20 ms, about 4 seconds, idling the main looper so the
        // completion dialog can appear; shown keeps the last dialog seen.
        for (int i = 0; i < 200 && !((shown = ShadowDialog.getLatestDialog()) instanceof PaymentCompleteDialog); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(before + 1, batch.getBatchedTransactionsCount());
        // Dismissing and idling again lets the dismissal's callback reach the listener before the
        // check below.
        shown.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("paymentComplete"), heard);
    }
}
