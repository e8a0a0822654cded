/*
 * Holds a wristband's tag, PIN, email address and three integer flags, and can build itself from
 * XML. The PIN and email are stored as given and decrypted only when they are read.
 */
package com.garbevia.bestring.datamodel;

import com.garbevia.bestring.utilities.EncryptionUtilities;
import com.garbevia.bestring.utilities.FCSLogger;
import com.garbevia.bestring.utilities.XMLParser;

public class RFIDWristbandInfo {

	private		String			RFIDTag			= null;
	private		String			emailAddress	= null;	//encrypted
	private		String			pin				= null;	//encrypted
	private		int				status			= 0;
	private		int				emailFrequency	= 0;
	private		int				declined		= 0;
	/**
	 * Each instance creates its own helper, which the getters use for decryption.
	 */
	private EncryptionUtilities	eu			= null;

	private static		FCSLogger	logger			= FCSLogger.getInstance();

	public RFIDWristbandInfo() {
		eu	= new EncryptionUtilities();
	}

	public String getRFIDTag() {
		return this.RFIDTag;
	}

	public void setRFIDTag(String rFIDTag) {
		RFIDTag = rFIDTag;
	}

	public String getEmailAddress() {
		// Decrypts on each call. The setter does no encryption, so the stored value must already
		// be in the encrypted form.
		return eu.decrypt(this.emailAddress, 1);
	}

	public void setEmailAddress(String emailAddress){
		this.emailAddress = emailAddress;
	}

	public String getPin() {
		return this.eu.decrypt(this.pin, 1);
	}

	public void setPin(String pin) {
		this.pin = pin;
	}

	public int getStatus() {
		return this.status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getEmailFrequency() {
		return this.emailFrequency;
	}

	public void setEmailFrequency(int emailFrequency) {
		this.emailFrequency = emailFrequency;
	}

	public int getDeclined() {
		return this.declined;
	}

	public void setDeclined(int declined) {
		this.declined = declined;
	}

	@Override
	public String toString() {

		String descript = null;
		try{
			// Prints the stored, still encrypted PIN and email. The three integers are joined with
			// no separator, so status 1, frequency 2 and declined 0 appear as "120".
			String s = "RFIDWristbandInfo:" + this.RFIDTag + ", " + this.emailAddress + ", " + this.pin + ", " + this.status + this.emailFrequency + this.declined;
			descript = s;
		}catch(Exception e){
			logger.exception(null, e);
		}

		return (descript);
	}

	/**
	 * Returns null if any of the six tags is missing, or if a numeric tag is not a valid integer,
	 * in which case the exception is logged. PIN and email are passed straight to the setters, so
	 * the XML must hold them encrypted.
	 */
	public static RFIDWristbandInfo parseFromXML(String xmlString) {

		RFIDWristbandInfo rfidWI = null;

		try {
			logger.method_entry_trace();

			XMLParser parser = XMLParser.getInstance();

			String rfidTag			= parser.getTagValue("RFIDTag", xmlString, true);
			String emailAddress		= parser.getTagValue("EmailAddress", xmlString, true);
			String pin				= parser.getTagValue("PIN", xmlString, true);
			String status			= parser.getTagValue("Status", xmlString, true);
			String emailFrequency	= parser.getTagValue("EmailFrequency", xmlString, true);
			String declined			= parser.getTagValue("Declined", xmlString, true);


			if ((rfidTag != null) && (pin != null) && (emailAddress != null) && (status != null) && (emailFrequency != null) && (declined != null)) {

				//set the int values
				int statusInt 		= Integer.valueOf(status);
				int freqInt 		= Integer.valueOf(emailFrequency);
				int declinedInt 	= Integer.valueOf(declined);

				RFIDWristbandInfo rwi = new RFIDWristbandInfo();

				rwi.setRFIDTag(rfidTag);
				rwi.setPin(pin);
				rwi.setEmailAddress(emailAddress);
				rwi.setStatus(statusInt);
				rwi.setEmailFrequency(freqInt);
				rwi.setDeclined(declinedInt);

				rfidWI = rwi;

			}

		} catch(Exception e) {
			logger.exception(null, e);
		}

		return rfidWI;
	}
}
