/*
 * Each constant pairs a level with the number getValue returns; QR and PDF417 levels share this
 * one type.
 */
package com.brilavik.sdk.thermalprinter.printerenum;

/**
 * Error correction level of QR code and PDF417.
 */
public enum ErrorCorrection {
	/**
	 * QR levels hold the ASCII code of their letter, e.g. L is 0x4C.
	 */
	QR_ERROR_CORRECTION_L(0x4C),
	QR_ERROR_CORRECTION_M(0x4D),
	QR_ERROR_CORRECTION_Q(0x51),
	QR_ERROR_CORRECTION_H(0x48),
	/**
	 * PDF417 levels are the plain numbers 0 to 8.
	 */
	PDF417_ERROR_CORRECTION_0(0),
	PDF417_ERROR_CORRECTION_1(1),
	PDF417_ERROR_CORRECTION_2(2),
	PDF417_ERROR_CORRECTION_3(3),
	PDF417_ERROR_CORRECTION_4(4),
	PDF417_ERROR_CORRECTION_5(5),
	PDF417_ERROR_CORRECTION_6(6),
	PDF417_ERROR_CORRECTION_7(7),
	PDF417_ERROR_CORRECTION_8(8);

	private final int mValue;

	ErrorCorrection(int value) {
		mValue = value;
	}

	public int getValue() {
		return mValue;
	}
}
