/*
 * Resolves a continuation to the one its dispatcher intercepts. A ContinuationImpl whose
 * intercepted() is non-null is replaced by that result. Any other continuation, or a
 * ContinuationImpl whose intercepted() is null, comes back as the same object, cast to the
 * caller's type.
 */
package app.coroutine;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.jvm.internal.Intrinsics;

class ContinuationUnwrapper {
    /**
     * Returns intercepted() of a ContinuationImpl when that is non-null; otherwise returns the argument unchanged.
     */
    public static <T> Continuation<T> unwrap(Continuation<? super T> continuation) {
        ContinuationImpl continuationImpl;

        // Throws NullPointerException for a null argument before any type test runs.
        Intrinsics.checkNotNullParameter(continuation, "<this>");

        if (continuation instanceof ContinuationImpl) {
            continuationImpl = (ContinuationImpl) continuation;
        } else {
            continuationImpl = null;
        }

        if (continuationImpl != null) {
            Continuation<Object> holder = continuationImpl.intercepted();

            if (holder != null) {
                continuation = holder;
            }
        }

        return (Continuation<T>) continuation;
    }
}
