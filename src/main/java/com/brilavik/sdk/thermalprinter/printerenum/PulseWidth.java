package com.brilavik.sdk.thermalprinter.printerenum;

/**
 * Drawer pulse ON/OFF time, in units of 100 ms.
 */
public enum PulseWidth {
	ON_OFF_TIME_400(4);

	private final int mValue;

	PulseWidth(int value) {
		mValue = value;
	}

	public int getValue() {
		return mValue;
	}
}
