package com.garbevia.bestring.datamodel;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.NfcAdapter;

/**
 * Reads wristbands with the tablet's own NFC reader. While an activity is in front, foreground
 * dispatch sends every tag it sees back to that same activity (onNewIntent), whatever the tag.
 */
public class DeviceNFCReader {

    public static void setupForegroundDispatch(Activity activity, NfcAdapter adapter) {
        Intent intent = new Intent(activity.getApplicationContext(), activity.getClass());
        // SINGLE_TOP brings the tag to the running activity instead of starting a new one
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(activity.getApplicationContext(), 0, intent, 0);

        // No filters and no tech lists: every tag is dispatched
        adapter.enableForegroundDispatch(activity, pendingIntent, null, null);
    }

    public static void stopForegroundDispatch(Activity activity, NfcAdapter adapter) {
        adapter.disableForegroundDispatch(activity);
    }

    /**
     * The UID of the tag an NFC intent carries, as upper-case hex without spaces; "" when the
     * intent holds no tag.
     */
    public static String handleIntent(Intent intent) {
        byte[] id = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID);
        if (id == null)
            return "";

        StringBuilder uid = new StringBuilder();
        for (byte b : id) {
            uid.append(String.format("%02X", b));
        }
        return uid.toString();
    }
}
