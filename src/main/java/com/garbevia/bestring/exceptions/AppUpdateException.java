/*
 * Unchecked exception that only wraps a cause, so throwing it needs no throws clause.
 */
package com.garbevia.bestring.exceptions;

public class AppUpdateException extends RuntimeException {

    public AppUpdateException(Throwable cause) {
        super(cause);
    }
}
