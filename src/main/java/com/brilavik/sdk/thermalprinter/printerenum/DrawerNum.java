package com.brilavik.sdk.thermalprinter.printerenum;

/**
 * Cash drawer number, counted from 1.
 */
public enum DrawerNum {
	DRAWER_1(1);

	private final int mValue;

	DrawerNum(int value) {
		mValue = value;
	}

	public int getValue() {
		return mValue;
	}
}
