package util.sequence;

import a8.l_2;

import b8.k_2;

import c8.a_2;

import util.sequence.d_2;

import java.util.Iterator;

/**
 * Lazy mapping: nothing runs until iteration, and each iterator() call opens a fresh iterator on
 * the source.
 */
public final class TransformingSequence<T, R> implements d_2<R> {

    private final d_2<T> sequence;

    private final l_2<T, R> transformer;

    public TransformingSequence(d_2<? extends T> sequence, l_2<? super T, ? extends R> transformer) {
        k_2.e(sequence, "sequence");
        k_2.e(transformer, "transformer");
        this.sequence = (d_2<T>) sequence;
        this.transformer = (l_2<T, R>) transformer;
    }

    public static final d_2 getSource(TransformingSequence transformingSequence) {
        return transformingSequence.sequence;
    }

    public static final l_2 getTransformer(TransformingSequence transformingSequence) {
        return transformingSequence.transformer;
    }

    @Override
    public Iterator<R> iterator() {
        return new TransformingIterator();
    }

    private final class TransformingIterator implements Iterator<R>, a_2 {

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
            // The transformer runs on every next() call, with no caching. The output is exactly as
            // long as the source, since hasNext delegates.
            return (R) getTransformer(TransformingSequence.this).b(this.sourceIterator.next());
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException("Operation is not supported for read-only collection");
        }
    }
}
