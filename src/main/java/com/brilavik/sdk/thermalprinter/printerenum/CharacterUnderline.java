package com.brilavik.sdk.thermalprinter.printerenum;

/**
 * Character underline: none, 1 dot or 2 dots.
 */
public enum CharacterUnderline {
	UNDERLINE_CANCEL(0),
	UNDERLINE_1(1),
	UNDERLINE_2(2);

	private final int mValue;

	CharacterUnderline(int value) {
		mValue = value;
	}

	public int getValue() {
		return mValue;
	}
}
