package com.garbevia.bestring.utilities;

import android.util.Log;

import com.crashlytics.android.Crashlytics;

public class Logger {

    private static final String TAG = "********BestRing*******";

    // Used for debugging
    public static void debug(String s) {
        Log.d(TAG, s);
    }

    // Logs an error
    public static void error(Throwable t) {
        // The empty message leaves only the throwable and its stack trace in the log.
        Log.e(TAG, "", t);
    }

    // Logs the error and reports it to Crashlytics
    public static void errorNotify(Throwable t) {
        error(t);
        Crashlytics.logException(t);
    }

    /**
     * Sends the text to the Crashlytics log only, not as a reported exception.
     */
    public static void errorNotify(String errorMessage) {
        debug(errorMessage);
        Crashlytics.log(errorMessage);
    }
}
