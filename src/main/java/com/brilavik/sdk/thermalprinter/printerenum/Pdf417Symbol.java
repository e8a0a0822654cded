/*
 * getValue returns 0 for standard and 1 for compact PDF417.
 */
package com.brilavik.sdk.thermalprinter.printerenum;

/**
 * PDF417 symbol type.
 */
public enum Pdf417Symbol {
	PDF417_STANDARD(0),
	PDF417_COMPACT(1);

	private final int mValue;

	Pdf417Symbol(int value) {
		mValue = value;
	}

	public int getValue() {
		return mValue;
	}
}
