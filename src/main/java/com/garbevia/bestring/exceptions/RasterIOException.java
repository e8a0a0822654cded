/*
 * Checked exception that extends Throwable directly rather than Exception, so a catch (Exception
 * e) block does not catch it.
 */
package com.garbevia.bestring.exceptions;

public class RasterIOException extends Throwable {
    public RasterIOException() {
        super();
    }

    public RasterIOException(String message) {
        super(message);
    }

    public RasterIOException(String message, Throwable cause) {
        super(message, cause);
    }

    public RasterIOException(Throwable cause) {
        super(cause);
    }
}
