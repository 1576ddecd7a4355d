/*
 * Checks that ListUtils.fromIterator wraps an iterator as a Kotlin Sequence that toList collects
 * in order, an empty one included, and that the sequence can be read only once: a second toList
 * throws IllegalStateException.
 */
package app.util2;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;
import kotlin.sequences.Sequence;
import org.junit.Test;

public class ListUtilsTest {

    @Test
    public void toListCollectsIteratorInOrder() {
        List source = Arrays.asList("a", "b", "c");
        assertEquals(source, ListUtils.toList(ListUtils.fromIterator(source.iterator())));
        assertEquals(Arrays.asList(), ListUtils.toList(ListUtils.fromIterator(Arrays.asList().iterator())));
    }

    @Test(expected = IllegalStateException.class)
    public void sequenceIsReadOnce() {
        Sequence sequence = ListUtils.fromIterator(Arrays.asList("a").iterator());
        ListUtils.toList(sequence);
        ListUtils.toList(sequence);
    }
}
