package com.brilavik.sdk.thermalprinter.printerenum;

/**
 * Print position of the HRI characters, the value of GS H.
 */
public enum HriPosition {
	HRI_POSITION_NONE(0),
	HRI_POSITION_ABOVE(1),
	HRI_POSITION_BELOW(2),
	HRI_POSITION_ABOVE_AND_BELOW(3);

	private final int mValue;

	HriPosition(int value) {
		mValue = value;
	}

	public int getValue() {
		return mValue;
	}
}
