/*
 * Checks that an RFID sale confirmed through VerifyRFIDDialog in AUTO real-time mode, whose send
 * cannot connect to a server, is still kept as the last transaction and shown by
 * LastTransactionActivity. The LastTransactionActivity controller is built and injected first only
 * so its transaction manager can be handed to the dialog. The screen is set up after the sale
 * completes, so the tag and total it shows come from that sale.
 */
package com.garbevia.bestring.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.garbevia.bestring.R;
import com.garbevia.bestring.app.BestRingApp;
import com.garbevia.bestring.datamodel.ClientProducts;
import com.garbevia.bestring.datamodel.DeviceInfo;
import com.garbevia.bestring.transaction.BestRingTransaction;
import com.garbevia.bestring.userinterface.PaymentCompleteDialog;
import com.garbevia.bestring.userinterface.VerifyRFIDDialog;
import com.garbevia.bestring.utilities.GeneralUtilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(application = BestRingApp.class)
public class LastTransactionActivityTest {

    @Test
    public void aSaleBatchedInAutoModeWhenTheServerIsDownIsTheLastTransaction() throws Exception {
        // Built and injected but not set up yet; injection gives it the mTransactionManager that
        // the dialog below uses.
        ActivityController<LastTransactionActivity> last = Robolectric.buildActivity(LastTransactionActivity.class);
        ((BestRingApp) RuntimeEnvironment.getApplication()).inject(last.get());
        // A plain started Activity hosts the dialog and supplies the DeviceInfo.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BestRingTransaction brt = new BestRingTransaction();
        brt.setTransactionType("RFID");
        brt.setRFIDTag("04A1B2C3");
        brt.setRfidPin("4321");
        brt.setRealTimeMode(GeneralUtilities.RealTimeMode.AUTO);
        brt.setDeviceInfo(new DeviceInfo(activity));
        brt.setTransactionID("C1-2");
        brt.setEventName("Fest");
        // A total of 12 is what the screen later shows as "$12.00".
        brt.setTotal(12);

        // no server listens at server_url: the send fails to connect and the sale is batched
        VerifyRFIDDialog dialog = new VerifyRFIDDialog(activity, brt, false, null,
                last.get().mTransactionManager, new ClientProducts());
        // The PIN typed next matches the one set on the transaction.
        dialog.show();
        ((EditText) dialog.findViewById(R.id.verifyRfidPin)).setText("4321");
        dialog.findViewById(R.id.verifyRfidOKButton).performClick();
        // Polls up to 1000 times at 20 ms (about 20 s) for the completion dialog without
        // asserting, so a timeout shows up as the label checks failing.
        for (int i = 0; i < 1000 && !(ShadowDialog.getLatestDialog() instanceof PaymentCompleteDialog); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        // Setting up only now makes the screen read the sale that has just been kept.
        LastTransactionActivity screen = last.setup().get();
        assertEquals("UID: 04A1B2C3", ((TextView) screen.findViewById(R.id.rfidTagText)).getText().toString());
        assertEquals("$12.00", ((TextView) screen.findViewById(R.id.grandTotalValueLT)).getText().toString());
    }
}
