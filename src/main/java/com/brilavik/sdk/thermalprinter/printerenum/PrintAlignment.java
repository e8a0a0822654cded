/*
 * Left, center and right map to 0, 1 and 2, the number getValue returns.
 */
package com.brilavik.sdk.thermalprinter.printerenum;

/**
 * Print alignment.
 */
public enum PrintAlignment {
	ALIGNMENT_LEFT(0),
	ALIGNMENT_CENTER(1),
	ALIGNMENT_RIGHT(2);

	private final int mValue;

	PrintAlignment(int value) {
		mValue = value;
	}

	public int getValue() {
		return mValue;
	}
}
