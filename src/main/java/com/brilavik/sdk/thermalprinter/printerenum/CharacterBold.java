/*
 * Bold switched off (0) or on (1), as getValue returns it.
 */
package com.brilavik.sdk.thermalprinter.printerenum;

/**
 * Character bold.
 */
public enum CharacterBold {
	BOLD_CANCEL(0),
	BOLD(1);

	private final int mValue;

	CharacterBold(int value) {
		mValue = value;
	}

	public int getValue() {
		return mValue;
	}
}
