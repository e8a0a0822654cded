package com.garbevia.bestring.datamodel.responses;

/**
 * Groups currency, cash token and item token info; each part stays null until assigned.
 */
public class StoredValueTagInfo {
    /**
     * StoredValue currency info
     */
    public SVCurrency svCurrency;

    /**
     * Stored Value cash tokens info (value and number)
     */
    public CashTokenInfo svCashTokens;

    /**
     * Stored Value item tokens info (value and number)
     */
    public ItemTokenInfo svItemTokens;
}
