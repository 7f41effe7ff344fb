package util.sequence;

import b8.k_2;

import util.sequence.d_2;

import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Hands out the wrapped sequence's iterator once. getAndSet(null) keeps this true across threads,
 * and every later iterator() call throws IllegalStateException.
 */
public final class SingleUseSequence<T> implements d_2<T> {

    private final AtomicReference<d_2<T>> sequence;

    public SingleUseSequence(d_2<? extends T> sequence) {
        k_2.e(sequence, "sequence");
        this.sequence = new AtomicReference<>((d_2<T>) sequence);
    }

    @Override
    public Iterator<T> iterator() {
        d_2<T> current = this.sequence.getAndSet(null);
        if (current != null) {
            return current.iterator();
        }
        throw new IllegalStateException("This sequence can be consumed only once.");
    }
}
