/*
 * Three printer model constants, with no fields or methods attached.
 */
package com.garbevia.bestring.enums;

public enum PrinterModel {
    SIIE,
    SIID,
    STAR
}
