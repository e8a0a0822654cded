package com.garbevia.bestring.interfaces;

import com.garbevia.bestring.datamodel.EncryptedPaymentData;

/**
 * Receives the card entered by hand in the manual card entry dialog.
 */
public interface ManualCardEntryListener {
	void mcePositiveButtonClicked(EncryptedPaymentData epd);

	void mceNegativeButtonClicked();
}
