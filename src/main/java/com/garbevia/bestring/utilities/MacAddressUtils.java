/*
 * Returns a MAC address string persisted in shared preferences, writing a fixed value the first
 * time none is stored, so later calls return the stored value.
 */
package com.garbevia.bestring.utilities;

import android.content.Context;
import android.content.SharedPreferences;

public class MacAddressUtils {

    // Returns the stored MAC address, saving a default one on first use
    public static String getMacAddress(Context context) {

        SharedPreferences sharedPref = context.getSharedPreferences(
                Constants.SHARED_PREFS_FILE_NAME, Context.MODE_PRIVATE);

        String macAddress = sharedPref.getString(Constants.SHARED_PREF_MAC_ADDRESS, null);

        if(macAddress == null) {

            // Every install without a stored value receives this same address.
            macAddress = "02:00:5E:10:00:01";

            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString(Constants.SHARED_PREF_MAC_ADDRESS, macAddress);
            // apply writes to disk asynchronously, but the in-memory preferences already hold the
            // value, so an immediate second call reads it.
            editor.apply();
        }

        return macAddress;
    }
}
