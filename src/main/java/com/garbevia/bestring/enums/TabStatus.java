/*
 * Tab price states that Gson maps to the strings "0" to "5"; the annotations, not constant order,
 * fix each code.
 */
package com.garbevia.bestring.enums;

import com.google.gson.annotations.SerializedName;

public enum TabStatus {

    @SerializedName("0")
    REGULAR_PRICE,

    @SerializedName("1")
    DISCOUNTED,

    @SerializedName("2")
    COMPLEMENTARY,

    @SerializedName("3")
    SPILLED,

    @SerializedName("4")
    VOIDED,

    @SerializedName("5")
    WALKED
}
