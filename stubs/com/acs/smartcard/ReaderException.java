// Stand-in for the ACS smart-card library's ReaderException (com.acs.smartcard.ReaderException): a
// reader command that failed.
package com.acs.smartcard;

public class ReaderException extends Exception {

    public ReaderException(String message) {
        super(message);
    }
}
