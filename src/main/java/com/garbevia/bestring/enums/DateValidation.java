/*
 * Three result states for a date check: valid, invalid or expired.
 */
package com.garbevia.bestring.enums;

public enum DateValidation {
    VALID,
    INVALID,
    EXPIRED
}
