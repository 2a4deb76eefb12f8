package com.amazon.katoch.exception;

/**
 * A subclass of @see RuntimeException that indicates it was thrown because the user
 * could not be authenticated.
 *
 */
public class AuthenticationException extends RuntimeException {
    /**
     * Unchecked, so callers of openConnection need not declare it.
     */
    public AuthenticationException(String detailMessage) {
        super(detailMessage);
    }
}
