/*
 * Checks that FCSDeviceManager turns reader events into app broadcasts and follows readers being
 * plugged in and out, with the NFC tag laid on through Reader.presentTag and the card swiped
 * through the controller's swipeCard. Each test first calls StandIns.attachReaders, which clears
 * the readers' static state so that the once-a-process controller is rebuilt for this test's
 * application. Idling the main looper delivers posted callbacks and broadcasts. Work done on pool
 * threads is awaited by retrying with short sleeps.
 */
package com.garbevia.tools.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.acs.smartcard.Reader;
import com.garbevia.bestring.R;
import com.garbevia.bestring.activities.SettingsActivity;
import com.garbevia.bestring.app.BestRingApp;
import com.bbpos.bbdevice.BBDeviceController.CheckCardResult;
import com.garbevia.standin.StandIns;
import com.garbevia.tools.devices.impl.EmvSwipeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowUsbManager;

import java.util.ArrayList;
import java.util.Map;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FCSDeviceManagerTest {

    /** An attached NFC reader's tag and a card swiped on the EMV reader reach the app as broadcasts. */
    @Test
    public void readersBroadcastTagUidAndSwipedCard() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<Intent> got = new ArrayList<>();
        IntentFilter filter = new IntentFilter(FCSDeviceManager.BROADCAST_TAG_READ);
        filter.addAction(FCSDeviceManager.BROADCAST_EMV_SWIPE_CREDIT_CARD_READ);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, filter);

        // The ACS NFC reader (vendor 0x072F) and the EMV reader; 1155/22352 are 0x0483/0x5750, the
        // pair the controller's startUsb looks for.
        StandIns.attachReaders(app, new int[]{0x072F, 0x2200}, new int[]{1155, 22352});
        // The NFC reader opens and starts polling on a pool thread.
        for (int i = 0; i < 200 && !Reader.presentTag("04A1B2C3D4"); i++) {
            Thread.sleep(10);
        }
        // Delivers the tag's broadcast now, so it lands before the swipe's; the got.get(0)/get(1)
        // order relies on this.
        shadowOf(Looper.getMainLooper()).idle();
        FCSDeviceManager.startEmvSwipeReader();
        // The controller answers through main-looper posts, so they run here before the key is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(EmvSwipeReader.isValidKey());
        // swipeCard is true only while a check that allows SWIPE is waiting. The 16-digit PAN is
        // masked as its first 6 digits, 16 − 10 = 6 X's, then its last 4.
        assertTrue(EmvSwipeReader.getEmvSwipeController().swipeCard(
                "%B4761739001010010^DOE/JOHN^2512101000000?;4761739001010010=25121010000?"));
        shadowOf(Looper.getMainLooper()).idle();

        // Exactly one broadcast per reader: the tag first, then the swiped card.
        assertEquals(2, got.size());
        assertEquals("04A1B2C3D4", got.get(0).getStringExtra(FCSDeviceManager.EXTRA_TAG_UID));
        assertEquals(CheckCardResult.MSR, got.get(1).getSerializableExtra(FCSDeviceManager.EXTRA_EMV_SWIPE_RESULT));
        Map<?, ?> card = (Map<?, ?>) got.get(1).getSerializableExtra(FCSDeviceManager.EXTRA_EMV_SWIPE_CREDIT_CARD_DATA);
        assertEquals("476173XXXXXX0010", card.get("maskedPAN"));
        assertEquals("DOE/JOHN", card.get("cardholderName"));
    }

    /** Readers plugged in and out while the app runs; the EMV reader reconnected from Settings. */
    @Test
    @Config(application = BestRingApp.class)
    public void pluggedReadersAreSetUpUnpluggedOnesClosedAndSettingsReconnectsTheEmvReader() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // No devices are passed, so this only resets the readers and runs init for BestRingApp.
        StandIns.attachReaders(app);
        ShadowUsbManager usb = shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE));
        UsbDevice acs = StandIns.device(0x072F, 0x2200);
        // Attached without permission, so the reader cannot open yet; presentTag therefore stays
        // false below.
        usb.addOrUpdateUsbDevice(acs, false);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, acs));
        shadowOf(Looper.getMainLooper()).idle();
        // the reader waits for its permission; the answer to the request sets it up
        Thread.sleep(200);
        assertFalse(Reader.presentTag("04A1B2C3"));
        usb.addOrUpdateUsbDevice(acs, true);
        // The permission answer arrives only after the grant, so setting the reader up can now
        // open it.
        app.sendBroadcast(new Intent("com.garbevia.internalrfid.USB_PERMISSION"));
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < 200 && !Reader.presentTag("04A1B2C3"); i++) {
            Thread.sleep(10);
        }
        assertTrue(Reader.presentTag("04A1B2C3"));

        usb.removeUsbDevice(acs);
        // Removing the device from the manager without this broadcast would leave the reader open.
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, acs));
        shadowOf(Looper.getMainLooper()).idle();
        // the reader closes on a pool thread
        for (int i = 0; i < 200 && Reader.presentTag("04A1B2C3"); i++) {
            Thread.sleep(10);
        }
        assertFalse(Reader.presentTag("04A1B2C3"));

        // an EMV reader that came back without the app hearing of it
        usb.addOrUpdateUsbDevice(StandIns.device(0x0483, 0x5750), true);
        assertFalse(EmvSwipeReader.isConnected());
        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
        settings.findViewById(R.id.reconnectWalker).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(EmvSwipeReader.isConnected() && EmvSwipeReader.isValidKey());
    }
}
