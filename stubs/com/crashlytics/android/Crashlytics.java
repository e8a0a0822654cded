// Stand-in for the Crashlytics crash-reporting kit (com.crashlytics.android.Crashlytics), not on
// Maven Central: it reports nothing and only writes to the Android log.
package com.crashlytics.android;

import android.util.Log;

/**
 * Crash reporting kit started through Fabric.with; reports go to logcat.
 */
public class Crashlytics {

    private static final String TAG = "Crashlytics";

    public static void logException(Throwable t) {
        Log.e(TAG, "reported exception", t);
    }

    public static void log(String msg) {
        Log.i(TAG, msg);
    }
}
