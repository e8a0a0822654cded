/*
 * Holds the network address, model, status and MAC address of a receipt printer, and derives a
 * short display name from the address.
 */
package com.garbevia.bestring.datamodel;

import com.garbevia.bestring.enums.PrinterModel;

public class ReceiptPrinter {

	private String			ipAddress	= null;
	private PrinterModel	printerModel= null;
	private String			printerStatus = null;
	private String			printerMacAddress = null;

	public String getIpAddress() {
		return this.ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public PrinterModel getPrinterModel() {
		return this.printerModel;
	}

	public void setPrinterModel(PrinterModel printerModel) {
		this.printerModel = printerModel;
	}

	public String getPrinterStatus() {
		return this.printerStatus;
	}

	public void setPrinterStatus(String printerStatus) {
		this.printerStatus = printerStatus;
	}

	public String getPrinterName() {
		// Uses the last three characters of the address, so one ending in "105" gives "105". The
		// address must be set and at least three characters long, or this call throws.
		return getIpAddress().substring(this.ipAddress.length() - 3, this.ipAddress.length());
	}
	
	public void setPrinterMacAddress(String printerMA) {
		this.printerMacAddress = printerMA;
	}
	
	public String getPrinterMacAddress() {
		return this.printerMacAddress;
	}
}
