/*
 * Unchecked exception with a required message and a cause; AuthStorage catches it around every
 * encrypt and decrypt call and logs it.
 */
package app.auth;

import kotlin.jvm.internal.Intrinsics;

public class CryptoException extends RuntimeException {
    public CryptoException(String message, Throwable cause) {
        super(message, cause);
        Intrinsics.checkNotNullParameter(message, "message");
    }
}
