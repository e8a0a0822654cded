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
		// The caller is the frame after this method's. Android puts a VM frame before
		// getStackTrace and a JVM does not, so its index is looked up rather than fixed.
		for (int i = 0; i < trace.length - 1; i++) {
			if (trace[i].getMethodName().equals("method_entry_trace")) {
				Log.v(TAG, "ENTER " + trace[i + 1].getClassName() + "." + trace[i + 1].getMethodName());
				return;
			}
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
