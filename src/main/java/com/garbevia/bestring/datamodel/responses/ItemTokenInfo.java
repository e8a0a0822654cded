package com.garbevia.bestring.datamodel.responses;

/**
 * Unlike the cash token value, the item token value is a whole number.
 */
public class ItemTokenInfo {
    /**
     * Item token value
     */
    public int value;

    /**
     * Number of item tokens
     */
    public int count;
}
