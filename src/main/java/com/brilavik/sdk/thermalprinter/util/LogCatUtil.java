/*
 * Writes one debug line per call: class#method, then start or end, then any message, all under one
 * tag.
 */
package com.brilavik.sdk.thermalprinter.util;

import android.util.Log;

/**
 * Debug log of the SDK. kind 0: method entered, 1: method left, 2: message.
 */
public class LogCatUtil {

	private static final String TAG = "ThermalPrinterSDK";

	public static void debug(String className, String method, int kind) {
		debug(className, method, kind, null);
	}

	public static void debug(String className, String method, int kind, String msg) {
		String text = className + "#" + method;
		switch (kind) {
		case 0:
			text += " start";
			break;
		case 1:
			text += " end";
			break;
		// Kind 2 adds no word, giving e.g. "BluetoothManager#receive Receive timeout."
		default:
			break;
		}
		if (msg != null) {
			text += " " + msg;
		}
		Log.d(TAG, text);
	}
}
