package com.garbevia.bestring.interfaces;

/**
 * Receives the outcome of the wristband PIN verification and the transaction it processes.
 */
public interface VerifyRFIDDialogListener {
	void verifyDialogNegativeButtonClicked();

	void paymentComplete();

	void transactionNotProcessed();

	void transactionDeclined();

	void noInternetConnection(String message);

	void serverTimeout();

	void appServerDown();

	void appServerConnectFailed();

	void rfidServerDown();

	void inactiveAccount();
}
