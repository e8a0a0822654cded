package com.brilavik.sdk.thermalprinter;

/**
 * A printer found by a discovery. Discovery keys the printers by MAC address and keeps the
 * latest IP address reported for each.
 */
public class PrinterInfo {

	private final String mPrinterModelName;
	private final String mMacAddress;
	private String mIpAddress;

	public PrinterInfo(String modelName, String macAddress, String ipAddress) {
		mPrinterModelName = modelName;
		mMacAddress = macAddress;
		mIpAddress = ipAddress;
	}

	public String getPrinterModelName() {
		return mPrinterModelName;
	}

	public String getMacAddress() {
		return mMacAddress;
	}

	public String getIpAddress() {
		return mIpAddress;
	}

	public void setIpAddress(String ipAddress) {
		mIpAddress = ipAddress;
	}
}
