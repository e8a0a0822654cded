/*
 * QR model 1 or 2; getValue returns the model number itself.
 */
package com.brilavik.sdk.thermalprinter.printerenum;

/**
 * QR code model.
 */
public enum QrModel {
	QR_MODEL_1(1),
	QR_MODEL_2(2);

	private final int mValue;

	QrModel(int value) {
		mValue = value;
	}

	public int getValue() {
		return mValue;
	}
}
