package com.garbevia.bestring.interfaces;

/**
 * Receives the two fields entered in the dual field entry dialog.
 */
public interface DuelFieldEntryDialogListener {
	void dfedPositiveButtonClicked(String fieldContents1, String fieldContents2);

	void dfedNegativeButtonClicked();
}
