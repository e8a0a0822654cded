/*
 * Sizes for three kinds of symbol share this one type, so constants of different kinds can hold
 * the same number.
 */
package com.brilavik.sdk.thermalprinter.printerenum;

/**
 * Module size in dots of barcode, PDF417 and QR code.
 */
public enum ModuleSize {
	/**
	 * Barcode widths run 2 to 6, PDF417 widths 2 to 8 and QR sizes 2 to 11; getValue returns the
	 * dots.
	 */
	BARCODE_MODULE_WIDTH_2(2),
	BARCODE_MODULE_WIDTH_3(3),
	BARCODE_MODULE_WIDTH_4(4),
	BARCODE_MODULE_WIDTH_5(5),
	BARCODE_MODULE_WIDTH_6(6),
	PDF417_MODULE_WIDTH_2(2),
	PDF417_MODULE_WIDTH_3(3),
	PDF417_MODULE_WIDTH_4(4),
	PDF417_MODULE_WIDTH_5(5),
	PDF417_MODULE_WIDTH_6(6),
	PDF417_MODULE_WIDTH_7(7),
	PDF417_MODULE_WIDTH_8(8),
	QR_MODULE_SIZE_2(2),
	QR_MODULE_SIZE_3(3),
	QR_MODULE_SIZE_4(4),
	QR_MODULE_SIZE_5(5),
	QR_MODULE_SIZE_6(6),
	QR_MODULE_SIZE_7(7),
	QR_MODULE_SIZE_8(8),
	QR_MODULE_SIZE_9(9),
	QR_MODULE_SIZE_10(10),
	QR_MODULE_SIZE_11(11);

	private final int mValue;

	ModuleSize(int value) {
		mValue = value;
	}

	public int getValue() {
		return mValue;
	}
}
