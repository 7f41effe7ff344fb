/*
 * Closes a resource after a block has finished while keeping the block's own failure primary.
 * Without a cause, a close failure propagates as it is; with a cause, it is attached to that cause
 * as suppressed and swallowed. A null resource is ignored.
 */
package io.util;

import java.io.Closeable;

import kotlin.ExceptionsKt;

public final class CloseableKt {
    public static final void closeFinally(Closeable $this$closeFinally, Throwable cause) {
        try {
            if ($this$closeFinally != null) {
                if (cause == null) {
                    $this$closeFinally.close();
                    return;
                }
                // The close failure is swallowed here so that the caller can go on to rethrow
                // cause as the primary exception.
                try {
                    $this$closeFinally.close();
                } catch (Throwable closeException) {
                    ExceptionsKt.addSuppressed(cause, closeException);
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Erasure makes the cast unchecked, so the original throwable, checked or not, is thrown
        // unchanged.
        throw (T) thrown;
    }
}
