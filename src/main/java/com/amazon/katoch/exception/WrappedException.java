/*
 * Unchecked exception carrying a message and the cause it wraps.
 */
package com.amazon.katoch.exception;

public class WrappedException extends RuntimeException {
    public WrappedException(String message, Throwable cause) {
        super(message, cause);
    }
}
