package com.brilavik.sdk.thermalprinter.printerenum;

/**
 * Barcode symbol, the value sent in GS k (CODE93 and CODE128 take the form with a length byte).
 */
public enum BarcodeSymbol {
	BARCODE_SYMBOL_UPC_A(0),
	BARCODE_SYMBOL_UPC_E(1),
	BARCODE_SYMBOL_JAN13(2),
	BARCODE_SYMBOL_EAN13(2),
	BARCODE_SYMBOL_JAN8(3),
	BARCODE_SYMBOL_EAN8(3),
	BARCODE_SYMBOL_CODE39(4),
	BARCODE_SYMBOL_ITF(5),
	BARCODE_SYMBOL_CODABAR(6),
	BARCODE_SYMBOL_JAN13_ADDON(7),
	BARCODE_SYMBOL_EAN13_ADDON(7),
	BARCODE_SYMBOL_CODE93(0x48),
	BARCODE_SYMBOL_CODE128(0x49);

	private final int mValue;

	BarcodeSymbol(int value) {
		mValue = value;
	}

	public int getValue() {
		return mValue;
	}
}
