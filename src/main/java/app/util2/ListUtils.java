package app.util2;

import java.util.Iterator;
import java.util.List;

import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;

/**
 * Static entry points that only delegate to Kotlin's SequencesKt.
 */
public abstract class ListUtils {

    public static Sequence fromIterator(Iterator iterator) {
        return SequencesKt.asSequence(iterator);
    }

    public static List toList(Sequence stream) {
        return SequencesKt.toList(stream);
    }

}
