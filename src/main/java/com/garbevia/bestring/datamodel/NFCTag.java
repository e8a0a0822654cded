/*
 * Holds per-tag values read from or about an NFC tag (type, UID, PIN, email address, receipt
 * frequency, registration status and a declined flag) and exposes fixed reader command byte arrays
 * through static getters. toHexString turns raw response bytes into spaced uppercase hex text,
 * which getFGTUID returns unchanged.
 */
package com.garbevia.bestring.datamodel;

/**
 * The {@code NFCTag} class is basically a container for NFC-specific information
 * that is returned by an NFC tag.
 */
public class NFCTag {

    //variables

    private String type = null;
    private String uid = null;
    private String pin = null;
    private String emailAddress = null;
    private boolean declined = false;
    /**
     * New tags start registered with no email receipt frequency; both ints take the private
     * constant values declared below.
     */
    private int status = STATUS_REGISTERED;
    private int emailFrequency = EMAIL_RECEIPT_FREQUENCY_NONE;

    /**
     * The static getters return these arrays themselves, not copies, so a caller that writes into
     * one changes it for every later caller.
     */
    private static final byte[] MIFARE_ULTRALIGHT_UID_COMMAND = { (byte) 0xFF, (byte) 0xCA,
            (byte) 0x00, (byte) 0x00, (byte) 0x00 };
    private static final byte[] GET_ATS_COMMAND = { (byte) 0xFF, (byte) 0xCA, (byte) 0x01,
            (byte) 0x00, (byte) 0x00 };
    private static final byte[] TAG_TYPE_COMMAND = { (byte) 0xFF, (byte) 0x00,
            (byte) 0x00, (byte) 0x00, (byte) 0x02, (byte) 0xD4, (byte) 0x04 };
    private static final byte[] LED_OFF_COMMAND = new byte[] { (byte) 0xFF, (byte) 0x00,
            (byte) 0x40, (byte) 0x0C, (byte) 0x04, (byte) 0x00, (byte) 0x00, (byte) 0x00,
            (byte) 0x00 };

    public static final String TYPE_MIFARE = "Mifare";

    public static final String RESULT_STATUS_SUCCESS = "Success";
    public static final String RESULT_STATUS_FAIL = "Fail";

    private static final int STATUS_DEREGISTERED = 0;
    private static final int STATUS_REGISTERED = 1;

    private static final int EMAIL_RECEIPT_FREQUENCY_NONE = 0;
    private static final int EMAIL_RECEIPT_FREQUENCY_EACH_TRANS = 1;
    private static final int EMAIL_RECEIPT_FREQUENCY_DAILY = 2;
    private static final int EMAIL_RECEIPT_FREQUENCY_END_OF_FESTIVAL = 3;

    //methods

    public static byte[] getMifareUltralightUidCommand() {
        return MIFARE_ULTRALIGHT_UID_COMMAND;
    }

    public static byte[] getTypeCommand() {
        return TAG_TYPE_COMMAND;
    }

    public String getType() {
        return type;
    }

    public void setType(final String value) {
        type = value;
    }

    public String getUid() {
        return uid;
    }

    /**
     * Same effect as setUid; both names write the single uid field.
     */
    public void setUID(final String value) {
        setUid(value);
    }

    public void setUid(final String value) {
        uid = value;
    }

    /**
     * Formats the first bufferLength bytes as two-digit uppercase hex, each followed by a space,
     * so {0x0A, (byte) 0xFF} with length 2 gives "0A FF " with a trailing space. A bufferLength
     * above buffer.length throws ArrayIndexOutOfBoundsException, and zero gives an empty string.
     */
    public static String toHexString(final byte[] buffer, final int bufferLength) {
        String s = "";
        for (int i = 0; i < bufferLength; ++i) {
            // Masking with 0xFF stops sign extension, so (byte) 0xFF becomes "ff" rather than
            // "ffffffff".
            String hexChar = Integer.toHexString(buffer[i] & 0xFF);
            // Pads single-digit values, so 0x0A gives "a", which becomes "0a", keeping every byte
            // two characters wide.
            if (hexChar.length() == 1) {
                hexChar = "0" + hexChar;
            }
            s += hexChar.toUpperCase() + " ";
        }
        return s;
    }

    public static String getFGTUID(final byte[] response, final int length) {
        return toHexString(response, length);
    }

    public static byte[] getTurnLedOffCommand() {
        return LED_OFF_COMMAND;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(final int value) {
        status = value;
    }

    public int getEmailFrequency() {
        return emailFrequency;
    }

    public void setEmailFrequency(final int value) {
        emailFrequency = value;
    }

    public String getPin() {
        return pin;
    }

    public void setPin(final String value) {
        pin = value;
    }

    public static byte[] getGetATSCommand() {
        return GET_ATS_COMMAND;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(final String value) {
        emailAddress = value;
    }

    public boolean isDeclined() {
        return declined;
    }

    public void setDeclined(final boolean value) {
        declined = value;
    }
}
