package com.garbevia.bestring.interfaces;

import com.garbevia.bestring.userinterface.SingleFieldEntryDialog;

/**
 * Receives the field entered in the single field entry dialog.
 */
public interface SingleFieldEntryDialogListener {
	void sfedPositiveButtonClicked(String fieldContents, SingleFieldEntryDialog dialog);

	void sfedNegativeButtonClicked(SingleFieldEntryDialog dialog);
}
