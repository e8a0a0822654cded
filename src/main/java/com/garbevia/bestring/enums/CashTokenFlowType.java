package com.garbevia.bestring.enums;

/**
 * Sets whether exchanged cash tokens share one row or each get their own.
 */
public enum CashTokenFlowType {
    /**
     * All the cash tokens exchanged are added to a single row
     */
    SINGLE,

    /**
     * Every cash token exchanged is added to a new row
     */
    MULTIPLE
}
