package com.garbevia.bestring.interfaces;

import com.garbevia.bestring.userinterface.ProgressIndicatorDialog;

/**
 * Told when the cancel button of a progress indicator dialog is pressed.
 */
public interface ProgressIndicatorDialogListener {
	void pidCancelButtonClicked(ProgressIndicatorDialog pid);
}
