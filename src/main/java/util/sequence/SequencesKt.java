/*
 * Wraps an iterator as a Sequence that can be iterated only once, because each iterator() call
 * would hand out that same iterator.
 */
package util.sequence;

import java.util.Iterator;

import kotlin.jvm.internal.Intrinsics;
import kotlin.sequences.Sequence;

class SequencesKt {
    public static <T> Sequence<T> asSequence(final Iterator<? extends T> it) {
        Intrinsics.checkNotNullParameter(it, "<this>");
        return constrainOnce(new Sequence<T>() {
            @Override
            public Iterator<T> iterator() {
                return (Iterator<T>) it;
            }
        });
    }

    /**
     * Returns the argument unchanged when it is already a SingleUseSequence, so repeated calls
     * never stack wrappers.
     */
    public static final <T> Sequence<T> constrainOnce(Sequence<? extends T> sequence) {
        Intrinsics.checkNotNullParameter(sequence, "<this>");
        return sequence instanceof SingleUseSequence ? (Sequence<T>) sequence : new SingleUseSequence<T>(sequence);
    }
}
