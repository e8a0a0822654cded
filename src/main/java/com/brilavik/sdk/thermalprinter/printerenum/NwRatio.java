package com.brilavik.sdk.thermalprinter.printerenum;

/**
 * Ratio of narrow to wide barcode elements: NWRATIO_* for POS printers, WIDE_WIDTH_* for mobile printers.
 */
public enum NwRatio {
	NWRATIO_1TO2(11),
	NWRATIO_1TO2_5(12),
	NWRATIO_1TO3(13),
	WIDE_WIDTH_1(1),
	WIDE_WIDTH_2(2),
	WIDE_WIDTH_3(3),
	WIDE_WIDTH_4(4);

	private final int mValue;

	NwRatio(int value) {
		mValue = value;
	}

	public int getValue() {
		return mValue;
	}
}
