/*
 * Checks the card helpers: brand from the leading digits, number validity combining the Luhn
 * check, length and a known brand, expiry rules measured against today's date, and masking. The
 * expiry test reads the clock itself, so its expectations hold whatever day it runs.
 */
package com.garbevia.bestring.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garbevia.bestring.enums.CreditCardType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class CreditCardUtilsTest {

    @Test
    public void brandComesFromTheLeadingDigits() {
        assertEquals(CreditCardType.VISA, CreditCardUtils.getCreditCardType("4111111111111111"));
        assertEquals(CreditCardType.MASTER_CARD, CreditCardUtils.getCreditCardType("5500000000000004"));
        // Both Mastercard forms, a 55 prefix and a 2221 prefix, are accepted; 56 and 2721, just
        // outside them, give UNKNOWN.
        assertEquals(CreditCardType.MASTER_CARD, CreditCardUtils.getCreditCardType("2221000000000009"));
        assertEquals(CreditCardType.AMERICAN_EXPRESS, CreditCardUtils.getCreditCardType("378282246310005"));
        // Discover is recognised from 6011 and also from 622126.
        assertEquals(CreditCardType.DISCOVER, CreditCardUtils.getCreditCardType("6011111111111117"));
        assertEquals(CreditCardType.DISCOVER, CreditCardUtils.getCreditCardType("6221260000000000"));
        assertEquals(CreditCardType.UNKNOWN, CreditCardUtils.getCreditCardType("5600000000000000"));
        assertEquals(CreditCardType.UNKNOWN, CreditCardUtils.getCreditCardType("2721000000000000"));
        // A Visa prefix is not enough at five digits, and null gives UNKNOWN rather than an
        // exception.
        assertEquals(CreditCardType.UNKNOWN, CreditCardUtils.getCreditCardType("41111"));
        assertEquals(CreditCardType.UNKNOWN, CreditCardUtils.getCreditCardType(null));
    }

    @Test
    public void numberMustPassLuhnLengthAndBrand() {
        assertTrue(CreditCardUtils.isNumberValid("4111111111111111"));
        assertTrue(CreditCardUtils.isNumberValid("378282246310005"));
        assertFalse(CreditCardUtils.isNumberValid("4111111111111112"));
        // Spaces are not stripped, so a grouped number fails.
        assertFalse(CreditCardUtils.isNumberValid("4111 1111 1111 1111"));
        assertFalse(CreditCardUtils.isNumberValid("411111111110"));
        // passes Luhn but no brand starts with 9
        assertFalse(CreditCardUtils.isNumberValid("9111111111111110"));
        // Luhn trace: from the right, doubling every second digit gives 2, 16, 6, 4 and 18, whose
        // digit sums are 2, 7, 6, 4 and 9; adding the undoubled 3, 7, 9, 7, 9 and 7 gives a total
        // of 70, a multiple of 10.
        assertTrue(CreditCardUtils.checkLuhn("79927398713"));
    }

    @Test
    public void expiryRejectsPastYearsBadMonthsAndTheMonthsLastDay() {
        Calendar now = Calendar.getInstance();
        int year = now.get(Calendar.YEAR);
        int month = now.get(Calendar.MONTH) + 1;
        // lastDay lets the current-month assertion below hold on every date.
        boolean lastDay = now.get(Calendar.DAY_OF_MONTH) == now.getActualMaximum(Calendar.DAY_OF_MONTH);

        assertTrue(CreditCardUtils.isExpirationDateValid(1, year + 1));
        // A two-digit year is accepted as well as a four-digit one.
        assertTrue(CreditCardUtils.isExpirationDateValid(12, (year + 1) % 100));
        assertFalse(CreditCardUtils.isExpirationDateValid(12, year - 1));
        assertFalse(CreditCardUtils.isExpirationDateValid(13, year + 1));
        assertFalse(CreditCardUtils.isExpirationDateValid(0, year + 1));
        // The current month counts as valid except on its last day.
        assertEquals(!lastDay, CreditCardUtils.isExpirationDateValid(month, year));
        // All but the last four digits become X.
        assertEquals("XXXXXXXXXXXX1111", CreditCardUtils.maskCreditCardNumber("4111111111111111"));
    }
}
