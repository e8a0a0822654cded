package com.garbevia.bestring.interfaces;

/**
 * Receives the status text of a Star printer status check.
 */
public interface CheckStarPrinterStatusListener {
	void checkStatusComplete(String status);
}
