package com.garbevia.bestring.utilities;

import android.util.Log;

/**
 * Logcat wrapper shared by the data and printing classes. It holds no instance state, so it can
 * sit inside objects that Gson writes and reads back (EncryptedPaymentData keeps one).
 */
public class FCSLogger {

	private static final String TAG = "BestRing";

	private static FCSLogger instance = null;

	private FCSLogger() {
	}

	public static synchronized FCSLogger getInstance() {
		if (instance == null) {
			instance = new FCSLogger();
		}
		return instance;
	}

	/**
	 * Logs the class and method that called it.
	 */
	public void method_entry_trace() {
		StackTraceElement[] trace = Thread.currentThread().getStackTrace();
		// [0] getStackTrace, [1] this method, [2] the caller
		if (trace.length > 2) {
			Log.v(TAG, "ENTER " + trace[2].getClassName() + "." + trace[2].getMethodName());
		}
	}

	public void debug(String tag, String msg) {
		Log.d(tag(tag), msg);
	}

	public void error(String tag, String msg) {
		Log.e(tag(tag), msg);
	}

	public void exception(String tag, Throwable t) {
		Log.e(tag(tag), String.valueOf(t.getMessage()), t);
	}

	// Callers pass null or "" for the default tag
	private static String tag(String tag) {
		return (tag == null || tag.isEmpty()) ? TAG : tag;
	}
}
