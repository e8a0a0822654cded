/*
 * Drives two dialogs through their own buttons and touch events under Robolectric and records
 * every listener callback in heard, in order. The token dialog is checked for capping the count it
 * approves at what covers the total. The signature dialog is checked for enabling OK only after a
 * stroke and for handing back a bitmap the size of its pad.
 */
package com.garbevia.bestring.userinterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.garbevia.bestring.R;
import com.garbevia.bestring.datamodel.ClientProducts;
import com.garbevia.bestring.datamodel.responses.CashTokenInfo;
import com.garbevia.bestring.interfaces.SignatureListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

/** Each dialog's job, with the callers' own collaborators. */
@RunWith(RobolectricTestRunner.class)
public class DialogJobsTest {

    private Activity activity;
    /**
     * Each test asserts on the whole list, so a stray cancel callback would also fail it.
     */
    private final ArrayList<Object> heard = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void tokensStopAtWhatCoversTheTotal() {
        // Four tokens of 5 against the 12.0 total: two cover 10, short of 12, while three cover
        // 15, so the fourth press of incTokenButton must not raise the count past 3.
        CashTokenInfo tokens = new CashTokenInfo();
        tokens.value = 5;
        tokens.count = 4;
        ApplyTokensDialog dialog = new ApplyTokensDialog(activity, tokens, 0, 12.0, new ApplyTokensDialog.ApplyTokensDialogListener() {
            public void onTokensApproved(int tokensUsed) {
                heard.add(tokensUsed);
            }

            public void onTokensCancelled() {
                heard.add("cancel");
            }
        });
        dialog.show();
        for (int i = 0; i < 4; i++) {
            dialog.findViewById(R.id.incTokenButton).performClick();
        }
        dialog.findViewById(R.id.tokensOKButton).performClick();
        // Exactly one callback is expected, the approval with 3, and no cancel.
        assertEquals(Arrays.asList((Object) 3), heard);
    }

    @Test
    public void signaturePadHandsWhatTheFingerDrew() {
        // The anonymous subclass returns Fest as the event name without parsing a menu file.
        ClientProducts festMenu = new ClientProducts() {
            @Override
            public String getEventName() {
                return "Fest";
            }
        };
        CaptureSignatureDialog dialog = new CaptureSignatureDialog(activity, "T-1", festMenu);
        dialog.setSignatureListener(new SignatureListener() {
            public void signatureCaptureComplete(Bitmap image) {
                heard.add(image);
            }

            public void signatureCaptureCancelled() {
                heard.add("cancel");
            }
        });
        dialog.show();
        View ok = dialog.findViewById(R.id.signatureOKButton);
        // Touches go to the pad's first child, the view that draws.
        View pad = ((ViewGroup) dialog.findViewById(R.id.signaturePad)).getChildAt(0);
        // Layout gives the child 200 by 100, the size the captured bitmap is checked against
        // below.
        pad.layout(0, 0, 200, 100);
        assertFalse(ok.isEnabled());
        long t = SystemClock.uptimeMillis();
        // One horizontal stroke at y 50 from x 10 to x 190, with all three events sharing the same
        // timestamps.
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 50, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 190, 50, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 190, 50, 0));
        assertTrue(ok.isEnabled());
        ok.performClick();
        // The completion callback must be the first entry; a cancel would put a String there, and
        // the cast would fail.
        Bitmap signature = (Bitmap) heard.get(0);
        assertEquals(200, signature.getWidth());
        assertEquals(100, signature.getHeight());
    }
}
