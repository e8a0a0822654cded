package com.garbevia.bestring.datamodel;

import com.garbevia.bestring.utilities.EncryptionUtilities;

/**
 * What is on file for a card: the card holder's e-mail address, kept encrypted (key 1).
 */
public class CreditCardInfo {

    private String encryptedEmailAddress;

    public CreditCardInfo(String encryptedEmailAddress) {
        this.encryptedEmailAddress = encryptedEmailAddress;
    }

    /** Empty when no address is on file. */
    public String getDecryptedEmailAddress() {
        String emailAddress = null;
        if (encryptedEmailAddress != null) {
            emailAddress = new EncryptionUtilities().decrypt(encryptedEmailAddress, 1);
        }
        return (emailAddress == null) ? "" : emailAddress;
    }
}
