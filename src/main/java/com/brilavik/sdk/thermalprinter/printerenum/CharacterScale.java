package com.brilavik.sdk.thermalprinter.printerenum;

/**
 * Character scale, the value of GS ! (high nibble width, low nibble height).
 */
public enum CharacterScale {
	VARTICAL_1_HORIZONTAL_1(0x00),
	VARTICAL_1_HORIZONTAL_2(0x10),
	VARTICAL_2_HORIZONTAL_1(0x01),
	VARTICAL_2_HORIZONTAL_2(0x11);

	private final int mValue;

	CharacterScale(int value) {
		mValue = value;
	}

	public int getValue() {
		return mValue;
	}
}
