package app.auth;

import b8.Intrinsics;

/**
 * Unchecked, so AuthStorage catches it explicitly alongside IllegalArgumentException.
 */
public class CryptoException extends RuntimeException {
    public CryptoException(String message, Throwable cause) {
        super(message, cause);
        Intrinsics.e(message, "message");
    }
}
