package com.garbevia.bestring.interfaces;

import com.garbevia.bestring.datamodel.ReceiptPrinter;

/**
 * Receives the printer chosen in the printer selection dialog.
 */
public interface StarPrinterSelectionDialogListener {
	void printerSelectionComplete(ReceiptPrinter printer);
}
