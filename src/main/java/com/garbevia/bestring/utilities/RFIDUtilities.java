package com.garbevia.bestring.utilities;

import android.nfc.NfcAdapter;

/**
 * Holds the device's NFC adapter (set by LoginActivity) so later screens read tags through it.
 */
public class RFIDUtilities {

	private static NfcAdapter nfcAdapter = null;

	public static void setNFCAdapter(NfcAdapter adapter) {
		nfcAdapter = adapter;
	}

	public static NfcAdapter getNFCAdapter() {
		return nfcAdapter;
	}

	/**
	 * The internal reader is the device's own NFC adapter, present and switched on.
	 */
	public static boolean isInternalRFIDEnabled() {
		return nfcAdapter != null && nfcAdapter.isEnabled();
	}

	/**
	 * Without a usable internal reader, tags come from an external (USB) reader.
	 */
	public static boolean isExternalRFIDEnabled() {
		return !isInternalRFIDEnabled();
	}
}
