package com.garbevia.bestring.sqlitedatabase;

public class SQLiteException extends Exception {
	/**
	 * Constructs a new {@code SQLiteException} that includes the current stack
	 * trace.
	 */
	public SQLiteException() {
	}

	/**
	 * Constructs a new {@code SQLiteException} with the current stack trace, the
	 * specified detail message and the specified cause.
	 *
	 * @param error
	 *            the detail message for this exception.
	 * @param cause
	 *            the cause of this exception.
	 */
	public SQLiteException(String error, Throwable cause) {
		super(error, cause);
	}

	/**
	 * Constructs a new {@code SQLiteException} with the current stack trace and
	 * the specified detail message.
	 *
	 * @param error
	 *            the detail message for this exception.
	 */
	public SQLiteException(String error) {
		super(error);
	}

	/**
	 * Constructs a new {@code SQLiteException} with the current stack trace and
	 * the specified cause.
	 *
	 * @param cause
	 *            the cause of this exception.
	 */
	public SQLiteException(Throwable cause) {
		super(cause);
	}
}
