package com.garbevia.bestring.utilities;

import com.garbevia.bestring.enums.CreditCardType;

import java.util.Calendar;

public class CreditCardUtils {

    // Determines if the given credit card number is valid
    public static boolean isNumberValid(String numberString) {
        boolean numberValid = false;

        // Accepts only 13 to 19 plain digits, so spaces or dashes fail here before the Luhn check
        // runs.
        if(numberString.length() > 12 && numberString.length() < 20 && numberString.matches("[0-9]+")) {
            numberValid = checkLuhn(numberString);

            // Make sure we can identify the card number type
            if(numberValid && getCreditCardType(numberString) == CreditCardType.UNKNOWN) {
                numberValid = false;
            }
        }

        return numberValid;
    }

    /**
     * Classifies by leading digits and returns UNKNOWN for null, fewer than six characters or an
     * unmatched prefix.
     */
    public static CreditCardType getCreditCardType(String number) {
        CreditCardType cardType = CreditCardType.UNKNOWN;

        if(number != null && number.length() >= 6) {
            // A non-digit prefix makes Integer.valueOf throw, which isNumberValid avoids by
            // checking the digits first.
            int digit1 = Integer.valueOf(number.substring(0, 1));
            int digits2 = Integer.valueOf(number.substring(0, 2));
            int digits3 = Integer.valueOf(number.substring(0, 3));
            int digits4 = Integer.valueOf(number.substring(0, 4));
            int digits6 = Integer.valueOf(number.substring(0, 6));

            switch(digit1) {
                case 2:
                    // Accepts six-digit prefixes 222100 through 272099 inclusive.
                    if(digits6 >= 222100 && digits6 <= 272099) {
                        cardType = CreditCardType.MASTER_CARD;
                    }
                    break;

                case 3:
                    if(digits2 == 34 || digits2 == 37) {
                        cardType = CreditCardType.AMERICAN_EXPRESS;
                    }
                    break;

                case 4:
                    cardType = CreditCardType.VISA;
                    break;

                case 5:
                    if(digits2 >= 50 && digits2 <= 55) {
                        cardType = CreditCardType.MASTER_CARD;
                    }
                    break;

                case 6:
                    // Any one prefix is enough: 65, 6011, 644 to 649, or 622126 to 622925.
                    if(digits2 == 65 || digits4 == 6011 || (digits3 >= 644 && digits3 <= 649) || (digits6 >= 622126 && digits6 <= 622925)) {
                        cardType = CreditCardType.DISCOVER;
                    }
                    break;

                default:
                    cardType = CreditCardType.UNKNOWN;
                    break;
            }
        }

        return cardType;
    }

    // preconditions: number.length() > 0 && number is all valid base 10 digits (0..9)
    static boolean checkLuhn(String number) {
        char[] digits = number.toCharArray();
        int[] nums = new int[digits.length];
        for (int i = 0; i < digits.length; i++) nums[i] = Character.getNumericValue(digits[i]);
        return checkLuhn(nums);
    }

    // postcondition: returns true if and only if the "alleged credit card number"
    // represented by the decimal digits in modulus10 array satisfies the luhn mod 10 check
    private static boolean checkLuhn(int[] modulus10)
    {
        int sum = 0;
        int alt = 0;
        // Example: "79927398713" doubles 1, 8, 3, 2 and 9 from the right, the digit sums total 70,
        // and 70 % 10 == 0 is a pass.
        for (int i = modulus10.length - 1; i >= 0; i--)
        {
            alt = modulus10[i];
            // Double every second digit, counted from the rightmost one
            if (((modulus10.length - 1 - i) %2 ==1))
            {
                alt *= 2;
            }
            // Only a doubled digit can exceed 9, and subtracting 9 equals adding its two digits,
            // e.g. 16 gives 7.
            if (alt > 9)
            {
                alt = alt-9;
            }
            sum = sum + alt;
        }
        return ((sum %10) == 0);
    }

    /**
     * Expects "MMYY": two month digits, then two year digits; any other length or non-numeric text
     * gives false.
     */
    private static boolean isExpirationDateValid(String expDate) {
        boolean valid = false;
        if(expDate != null) {
            try {
                if (expDate.length() == 4) {
                    int year = Integer.valueOf(expDate.substring(2, 4));
                    int month = Integer.valueOf(expDate.substring(0, 2));

                    valid = isExpirationDateValid(month, year);
                }
            } catch(NumberFormatException nfe) {
                // Parsed an invalid date, return as false
            }
        }

        return valid;
    }

    public static boolean isExpirationDateValid(int month, int year) {
        boolean valid = true;

        // Two-digit years are taken as 20YY; four-digit years pass through unchanged.
        if(year < 100) {
            year += 2000;
        }

        Calendar currentCalendar = Calendar.getInstance(); // Fetches current date

        // Calendar class starts months off at 0, so add 1 to the month to get common date format
        int currentYear = currentCalendar.get(Calendar.YEAR);
        int currentMonth = currentCalendar.get(Calendar.MONTH) + 1;
        int currentDay = currentCalendar.get(Calendar.DAY_OF_MONTH);
        // The check below lets a card expiring this month pass only before the month's last day;
        // on that day it is rejected.
        int daysInCurrentMonth = currentCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);

        // Ensure the month is valid (any card with a month outside 1..12 is invalid)
        if(month > 12 || month <= 0) {
            valid = false;
        }

        // Make sure the year and date are not already expired
        if(valid && (year > currentYear || (year == currentYear && (month > currentMonth || (month == currentMonth && currentDay < daysInCurrentMonth))))) {
             // These credit card values are valid!
        } else {
            valid = false;
        }

        return valid;
    }

    /**
     * Keeps the last four characters and replaces the rest with X, e.g. 16 digits become 12 X's
     * plus the final four. Input shorter than four characters makes substring throw.
     */
    public static String maskCreditCardNumber(String creditCardNumber) {
        String maskedCreditCardNumberRequest = "";

        for(int i = 0; i < (creditCardNumber.length() - 4); i++) {
            maskedCreditCardNumberRequest += "X";
        }

        maskedCreditCardNumberRequest += creditCardNumber.substring(creditCardNumber.length() - 4, creditCardNumber.length());

        return maskedCreditCardNumberRequest;
    }
}
