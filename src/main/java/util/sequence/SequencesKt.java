package util.sequence;

import b8.k_2;

import util.sequence.d_2;
import util.sequence.g_2;

import java.util.Iterator;

class SequencesKt extends g_2 {
    /**
     * An Iterator can be walked only once, so a second iterator() call throws instead of returning
     * the spent iterator.
     */
    public static <T> d_2<T> asSequence(final Iterator<? extends T> it) {
        k_2.e(it, "<this>");
        return constrainOnce(new d_2<T>() {
            @Override
            public Iterator<T> iterator() {
                return (Iterator<T>) it;
            }
        });
    }

    public static final <T> d_2<T> constrainOnce(d_2<? extends T> sequence) {
        k_2.e(sequence, "<this>");
        // A sequence that is already single-use is returned as is, so it is never wrapped twice.
        return sequence instanceof SingleUseSequence ? (d_2<T>) sequence : new SingleUseSequence<T>(sequence);
    }
}
