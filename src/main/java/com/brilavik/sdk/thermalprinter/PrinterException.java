package com.brilavik.sdk.thermalprinter;

/**
 * Error of the printer SDK. The error code tells the cause, for example -12 port closed,
 * -21 failed to connect, -31 failed to initialize, -201 send or receive timeout and
 * -9999 invalid parameter.
 */
public class PrinterException extends Exception {

	private final int mErrorCode;

	public PrinterException(int errorCode, String message) {
		super(message);
		mErrorCode = errorCode;
	}

	public int getErrorCode() {
		return mErrorCode;
	}
}
