package app.util2;

import java.util.Iterator;

/**
 * A sequence of elements, walked through its iterator.
 */
public interface ElementSequence {

    Iterator iterator();
}
