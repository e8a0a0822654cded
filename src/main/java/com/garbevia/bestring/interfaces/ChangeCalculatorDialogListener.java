package com.garbevia.bestring.interfaces;

import java.util.HashMap;

/**
 * Receives the result of the cash payment change calculator dialog.
 */
public interface ChangeCalculatorDialogListener {
	void cpcdPositiveButtonClicked(boolean printReceipt, String emailAddress, HashMap<String, Integer> denominationCount, double changeDue);

	void cpcdPositiveButtonClicked(boolean emailReceipt, HashMap<String, Integer> denominationCount, double changeDue);

	void cpcdNegativeButtonClicked();
}
