/*
 * Four server states, with no connection kept apart from down and unknown.
 */
package com.garbevia.bestring.enums;

public enum ServerStatus {
    UP,
    DOWN,
    UNKNOWN,
    NO_CONNECTION
}
