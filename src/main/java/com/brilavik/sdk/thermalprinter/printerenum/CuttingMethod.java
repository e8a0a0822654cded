package com.brilavik.sdk.thermalprinter.printerenum;

/**
 * Paper cutting method, the value of GS V.
 */
public enum CuttingMethod {
	CUT_PARTIAL(0x42);

	private final int mValue;

	CuttingMethod(int value) {
		mValue = value;
	}

	public int getValue() {
		return mValue;
	}
}
