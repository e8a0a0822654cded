package com.garbevia.bestring.datamodel.responses;

/**
 * Amount, email and pin of one stored value fob; nothing validates them.
 */
public class SVCurrency {
    /**
     * Remaining stored Value (as currency) amount
     */
    public double amountLeft;

    /**
     * Stored Value account email belonging to Stored Value Fob
     */
    public String email;

    /**
     * Stored Value account Pin belonging to Stored Value Fob
     */
    public String pin;
}
