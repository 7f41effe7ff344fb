package app.coroutine;

/**
 * Static forwarders to t7.d_2 and ContinuationUnwrapper.
 */
public final class CoroutineUtilsKt extends t7.d_2 {
    public static Object getSuspendedMarker() {
        return t7.d_2.b();
    }

    public static s7.c_2 unwrapContinuation(s7.c_2 continuation) {
        return ContinuationUnwrapper.unwrap(continuation);
    }
}
