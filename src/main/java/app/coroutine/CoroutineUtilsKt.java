/*
 * getSuspendedMarker yields the sentinel a suspending call returns when it suspends.
 * unwrapContinuation swaps a ContinuationImpl for its intercepted continuation when one exists.
 */
package app.coroutine;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

/**
 * Static forwarders to IntrinsicsKt and ContinuationUnwrapper.
 */
public final class CoroutineUtilsKt {
    public static Object getSuspendedMarker() {
        return IntrinsicsKt.getCOROUTINE_SUSPENDED();
    }

    public static Continuation unwrapContinuation(Continuation continuation) {
        return ContinuationUnwrapper.unwrap(continuation);
    }
}
