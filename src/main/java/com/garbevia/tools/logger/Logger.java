package com.garbevia.tools.logger;

import android.util.Log;

/**
 * Log for the device layer, written to the same tag as the app's own Logger.
 */
public class Logger {

    private static final String TAG = "********BestRing*******";

    // Used for debugging
    public static void debug(String s) {
        Log.d(TAG, s);
    }

    // Logs an error with its stack trace
    public static void error(Throwable t) {
        Log.e(TAG, "", t);
    }
}
