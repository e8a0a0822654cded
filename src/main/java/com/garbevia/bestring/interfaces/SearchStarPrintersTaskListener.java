package com.garbevia.bestring.interfaces;

import com.garbevia.bestring.datamodel.ReceiptPrinter;

import java.util.ArrayList;

/**
 * Receives the Star printers found by a printer search.
 */
public interface SearchStarPrintersTaskListener {
	void addStarPrintersToList(ArrayList<ReceiptPrinter> printers);
}
