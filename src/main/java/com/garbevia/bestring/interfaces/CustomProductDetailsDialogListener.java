package com.garbevia.bestring.interfaces;

/**
 * Receives the custom product entered in the custom product details dialog.
 */
public interface CustomProductDetailsDialogListener {
	void cpddPositiveButtonClicked(String name, double price, String itemType, double tax);

	void cpddNegativeButtonClicked();
}
