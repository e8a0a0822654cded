package com.garbevia.bestring.datamodel;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeclinedCardListTest {

    /** A card is declined only when its encrypted number is on the server's list. */
    @Test
    public void declinedCardCheck() {
        EncryptedPaymentData declined = new EncryptedPaymentData("4111111111111111", "JOHN SMITH", "12", "30");
        EncryptedPaymentData good = new EncryptedPaymentData("5500000000000004", "JOHN SMITH", "12", "30");
        DeclinedCardList list = new DeclinedCardList();
        assertFalse(list.hasCardBeenDeclined(declined));
        list.setList("ABCD\n" + declined.getEncryptedCardNumberAsString().toLowerCase() + "\n");
        assertTrue(list.hasCardBeenDeclined(declined));
        assertFalse(list.hasCardBeenDeclined(good));
    }
}
