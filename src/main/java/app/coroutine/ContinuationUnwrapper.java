package app.coroutine;

class ContinuationUnwrapper {
    /**
     * Returns g() of a u7.c_2 when that is non-null; otherwise returns the argument unchanged.
     */
    public static <T> s7.c_2<T> unwrap(s7.c_2<? super T> continuation) {
        u7.c_2 continuationImpl;

        b8.k_2.e(continuation, "<this>");

        if (continuation instanceof u7.c_2) {
            continuationImpl = (u7.c_2) continuation;
        } else {
            continuationImpl = null;
        }

        if (continuationImpl != null) {
            s7.c_2<Object> holder = continuationImpl.g();

            if (holder != null) {
                continuation = holder;
            }
        }

        return (s7.c_2<T>) continuation;
    }
}
