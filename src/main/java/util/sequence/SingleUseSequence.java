/*
 * Guards a wrapped Sequence so that it can be iterated only once, even when several threads ask
 * for an iterator.
 */
package util.sequence;

import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.jvm.internal.Intrinsics;
import kotlin.sequences.Sequence;

public final class SingleUseSequence<T> implements Sequence<T> {

    private final AtomicReference<Sequence<T>> sequence;

    public SingleUseSequence(Sequence<? extends T> sequence) {
        Intrinsics.checkNotNullParameter(sequence, "sequence");
        this.sequence = new AtomicReference<>((Sequence<T>) sequence);
    }

    @Override
    public Iterator<T> iterator() {
        // getAndSet(null) atomically hands the source to the first caller only; any later call,
        // concurrent or not, finds null and throws.
        Sequence<T> current = this.sequence.getAndSet(null);
        if (current != null) {
            return current.iterator();
        }
        throw new IllegalStateException("This sequence can be consumed only once.");
    }
}
