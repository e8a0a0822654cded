/*
 * Ten product states, with no custom serialized names, unlike TabStatus's numeric codes.
 */
package com.garbevia.bestring.enums;

public enum ProductStatus {
    COMP,
    EMPLOYEE_DISCOUNT,
    SPILL,
    TAB_DISCOUNT,
    VOID,
    REGULAR_PRICE,
    DECLINED,
    ERROR,
    WALKED,
    BOGO_PROMO
}
