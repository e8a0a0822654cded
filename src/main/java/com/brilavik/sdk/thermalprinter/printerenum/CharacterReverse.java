/*
 * Reverse printing off (0) or on (1); getValue returns the number sent.
 */
package com.brilavik.sdk.thermalprinter.printerenum;

/**
 * Character reverse printing.
 */
public enum CharacterReverse {
	REVERSE_CANCEL(0),
	REVERSE(1);

	private final int mValue;

	CharacterReverse(int value) {
		mValue = value;
	}

	public int getValue() {
		return mValue;
	}
}
