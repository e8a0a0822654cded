/*
 * Holds the shared-preferences file name and the key under which the device MAC address is stored.
 */
package com.garbevia.bestring.utilities;

public class Constants {

    public static final String SHARED_PREF_MAC_ADDRESS = "com.garbevia.bestring.pref.MAC_ADDRESS";

    public static final String SHARED_PREFS_FILE_NAME = "com.garbevia.bestring.pref.PREFERENCE_FILE_KEY";
}
