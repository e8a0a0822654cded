package com.garbevia.bestring.interfaces;

import com.garbevia.bestring.transaction.BestRingTransaction;

/**
 * Receives the outcome of the tip detail dialog and the transaction it processes.
 */
public interface TipDetailDialogListener {
	void tipDetailNegativeButtonClicked();

	void paymentCompleteDialogDismissed(boolean printReceipt);

	void transactionNotProcessed();

	void noInternetConnection(String message);

	void transactionDeclined();

	void serverTimeout();

	void invalidCardData();

	void appServerDown();

	void appServerConnectFailed();

	void rfidServerDown();

	void inactiveAccount();

	void startEMVActivity(BestRingTransaction brt, boolean printReceipt);
}
