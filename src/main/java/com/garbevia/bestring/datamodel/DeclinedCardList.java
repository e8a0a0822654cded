package com.garbevia.bestring.datamodel;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The cards the server has seen declined, by encrypted card number (key 1, as
 * EncryptedPaymentData gives it). Filled from the server's list on a background thread and read
 * on the UI thread.
 */
public class DeclinedCardList {

    private volatile Set<String> declinedCards = Collections.emptySet();

    /**
     * Replaces the list with the server's: one encrypted card number per line.
     */
    public void setList(String serverList) {
        Set<String> cards = new HashSet<String>();
        if (serverList != null) {
            for (String line : serverList.split("\n")) {
                if (line.trim().length() > 0) {
                    cards.add(line.trim().toUpperCase());
                }
            }
        }
        declinedCards = cards;
    }

    public boolean hasCardBeenDeclined(EncryptedPaymentData epd) {
        String cardNumber = epd.getEncryptedCardNumberAsString();
        return (cardNumber != null) && declinedCards.contains(cardNumber.toUpperCase());
    }
}
