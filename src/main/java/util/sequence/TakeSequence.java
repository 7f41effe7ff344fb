package util.sequence;

import java.util.Iterator;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.markers.KMappedMarker;
import kotlin.sequences.DropTakeSequence;
import kotlin.sequences.Sequence;

/**
 * Yields the source with its first count elements skipped. Count 0 yields everything, and a count
 * at or past the length yields nothing.
 */
public final class TakeSequence<T> implements Sequence<T>, DropTakeSequence<T> {

    private final Sequence<T> sequence;

    private final int count;

    public TakeSequence(Sequence<? extends T> sequence, int count) {
        Intrinsics.checkNotNullParameter(sequence, "sequence");
        this.sequence = (Sequence<T>) sequence;
        this.count = count;
        if (!(count >= 0)) {
            throw new IllegalArgumentException(("count must be non-negative, but was " + count + '.').toString());
        }
    }

    public static final int getCount(TakeSequence takeSequence) {
        return takeSequence.count;
    }

    public static final Sequence getSource(TakeSequence takeSequence) {
        return takeSequence.sequence;
    }

    /**
     * Skipping n more folds into one layer over the same source, e.g. count 3 then drop(2) gives
     * count 5. If the sum overflows int, it nests instead.
     */
    @Override
    public Sequence<T> drop(int n) {
        int total = this.count + n;
        if (total < 0) {
            return new TakeSequence<>(this, n);
        }
        return new TakeSequence<>(this.sequence, total);
    }

    /**
     * Keeps n of the elements left after the skip, that is the source from count to count + n.
     */
    @Override
    public Sequence<T> take(int n) {
        return kotlin.sequences.SequencesKt.take(kotlin.sequences.SequencesKt.drop(this.sequence, this.count), n);
    }

    @Override
    public Iterator<T> iterator() {
        return new TakeIterator(this);
    }

    private final class TakeIterator implements Iterator<T>, KMappedMarker {
        private final Iterator<T> sourceIterator;
        private int remaining;

        TakeIterator(TakeSequence<T> takeSequence) {
            this.sourceIterator = getSource(takeSequence).iterator();
            this.remaining = getCount(takeSequence);
        }

        // skips the leading elements that have not been consumed yet
        private final void skip() {
            // The loop runs on the first hasNext or next call. After that remaining is 0 and calls
            // go straight to the source.
            while (this.remaining > 0 && this.sourceIterator.hasNext()) {
                this.sourceIterator.next();
                this.remaining--;
            }
        }

        @Override
        public boolean hasNext() {
            skip();
            return this.sourceIterator.hasNext();
        }

        @Override
        public T next() {
            skip();
            return this.sourceIterator.next();
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException("Operation is not supported for read-only collection");
        }
    }
}
