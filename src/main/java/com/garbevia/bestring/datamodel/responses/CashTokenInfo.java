package com.garbevia.bestring.datamodel.responses;

/**
 * Plain public fields with no checks; value is fractional, count whole.
 */
public class CashTokenInfo {
    /**
     * Cash token value
     */
    public double value;

    /**
     * Number of cash tokens
     */
    public int count;
}
