package com.garbevia.bestring.enums;

/**
 * Sets how the tip is entered; every mode still shows a percentage.
 */
public enum TipDisplayType {
    /**
     * Displays only the percentage value for calculating the tip
     */
    PERCENTAGE_ONLY,

    /**
     * Displays quick tip buttons and tip value based on percentage
     */
    BUTTONS_AND_PERCENTAGE,

    /**
     * Allows the users to type manually the custom tip value and displays the percentage value based on that
     */
    INPUT_AND_PERCENTAGE
}
