package com.garbevia.bestring.interfaces;

import com.garbevia.bestring.utilities.starprinter.StarPrinterUtilities;

/**
 * Told when a print task has finished.
 */
public interface PrintStarPrinterReceiptTaskListener {
	/** @param result "SUCCESS", "CANCEL" or the error text */
	void printReceiptComplete(StarPrinterUtilities.PrintOption option, String result);
}
