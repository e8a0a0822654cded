package com.brilavik.sdk.thermalprinter.printerenum;

/**
 * Character font: A is the 24-dot font, B the 16-dot font (also the HRI font value of GS f).
 */
public enum CharacterFont {
	FONT_A(0),
	FONT_B(1);

	private final int mValue;

	CharacterFont(int value) {
		mValue = value;
	}

	public int getValue() {
		return mValue;
	}
}
