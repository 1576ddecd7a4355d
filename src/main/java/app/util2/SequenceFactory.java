package app.util2;

import java.util.Iterator;

public abstract class SequenceFactory {

    /**
     * Wraps the iterator; the sequence can be walked only once, a second iterator() call throws.
     */
    public static ElementSequence ofIterator(final Iterator iterator) {
        return new ElementSequence() {
            private Iterator remaining = iterator;

            @Override
            public Iterator iterator() {
                Iterator current = remaining;
                if (current == null) {
                    throw new IllegalStateException("This sequence can be consumed only once.");
                }
                remaining = null;
                return current;
            }
        };
    }
}
