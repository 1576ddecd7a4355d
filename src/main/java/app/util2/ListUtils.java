package app.util2;

import java.util.Iterator;
import java.util.List;

/**
 * Static entry points that only delegate to SequenceFactory and SequenceBase.
 */
public abstract class ListUtils extends SequenceBase {

    public static ElementSequence fromIterator(Iterator iterator) {
        return SequenceFactory.ofIterator(iterator);
    }

    public static List toList(ElementSequence stream) {
        return SequenceBase.collectToList(stream);
    }

}
