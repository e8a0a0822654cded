/*
 * Extends the wristband data with stored-value token fields, loaded funds, and a PIN, email
 * address and card type of its own, all kept as plain fields.
 */
package com.garbevia.bestring.datamodel;

public class RFIDSVWristbandInfo extends RFIDWristbandInfo {

	private int 	tokenType;
	private int 	tokenCounter;
	private double 	tokenValue;
	private double	loadedFunds;
	/**
	 * Unlike the PIN and email in the parent class, these two are returned exactly as stored, with
	 * no decryption.
	 */
	private String	svPin;
	private String	svEmail;

	public int getTokenType() {
		return tokenType;
	}
	public void setTokenType(int tokenType) {
		this.tokenType = tokenType;
	}
	public int getTokenCounter() {
		return tokenCounter;
	}
	public void setTokenCounter(int tokenCounter) {
		this.tokenCounter = tokenCounter;
	}
	public double getTokenValue() {
		return tokenValue;
	}
	public void setTokenValue(double tokenValue) {
		this.tokenValue = tokenValue;
	}
	public double getLoadedFunds() {
		return loadedFunds;
	}
	public void setLoadedFunds(double loadedFunds) {
		this.loadedFunds = loadedFunds;
	}
	public String getSvPin() {
		return svPin;
	}
	public void setSvPin(String svPin) {
		this.svPin = svPin;
	}
	public String getSvEmail() {
		return svEmail;
	}
	public void setSvEmail(String svEmail) {
		this.svEmail = svEmail;
	}
	
	
	private String ccType;
	public String getCcType() {
		return ccType;
	}
	public void setCcType(String ccType) {
		this.ccType = ccType;
	}

}
