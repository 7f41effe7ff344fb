/*
 * Lazily maps each element of a source Sequence through a transformer function. Each iterator()
 * call opens a fresh source iterator, and the transformer runs only inside next(), once per
 * element read, so hasNext() never invokes it.
 */
package util.sequence;

import java.util.Iterator;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.markers.KMappedMarker;
import kotlin.sequences.Sequence;

public final class TransformingSequence<T, R> implements Sequence<R> {

    private final Sequence<T> sequence;

    private final Function1<T, R> transformer;

    public TransformingSequence(Sequence<? extends T> sequence, Function1<? super T, ? extends R> transformer) {
        Intrinsics.checkNotNullParameter(sequence, "sequence");
        Intrinsics.checkNotNullParameter(transformer, "transformer");
        this.sequence = (Sequence<T>) sequence;
        this.transformer = (Function1<T, R>) transformer;
    }

    /**
     * These static accessors let the inner iterator reach the source and transformer of its
     * enclosing sequence.
     */
    public static final Sequence getSource(TransformingSequence transformingSequence) {
        return transformingSequence.sequence;
    }

    public static final Function1 getTransformer(TransformingSequence transformingSequence) {
        return transformingSequence.transformer;
    }

    @Override
    public Iterator<R> iterator() {
        return new TransformingIterator();
    }

    private final class TransformingIterator implements Iterator<R>, KMappedMarker {

        private final Iterator<T> sourceIterator;

        TransformingIterator() {
            this.sourceIterator = getSource(TransformingSequence.this).iterator();
        }

        @Override
        public boolean hasNext() {
            return this.sourceIterator.hasNext();
        }

        @Override
        public R next() {
            // For example, a source of 1, 2, 3 with a doubling transformer yields 2, 4, 6 as each
            // element is read; elements that are never read are never transformed.
            return (R) getTransformer(TransformingSequence.this).invoke(this.sourceIterator.next());
        }

        @Override
        public void remove() {
            // Removal is always refused; the mapped view offers only reading.
            throw new UnsupportedOperationException("Operation is not supported for read-only collection");
        }
    }
}
