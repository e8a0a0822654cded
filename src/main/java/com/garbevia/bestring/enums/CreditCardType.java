/*
 * Card brands that Gson reads and writes as the strings "0" to "4", not as constant names.
 */
package com.garbevia.bestring.enums;

import com.google.gson.annotations.SerializedName;

public enum CreditCardType {

    @SerializedName("0")
    VISA,

    @SerializedName("1")
    MASTER_CARD,

    @SerializedName("2")
    DISCOVER,

    @SerializedName("3")
    AMERICAN_EXPRESS,

    @SerializedName("4")
    UNKNOWN
}
