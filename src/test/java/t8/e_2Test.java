package t8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import org.junit.Test;

public class e_2Test {

    private final Function1<Object, Unit> callback = element -> Unit.INSTANCE;

    private static void check(d_2 channel, Class<?> kind, int capacity, a_2 overflow) {
        assertSame(kind, channel.getClass());
        assertEquals(capacity, ((b_2) channel).capacity);
        if (overflow != null) {
            assertSame(overflow, ((k_2) channel).onBufferOverflow);
        }
    }

    @Test
    public void aChoosesKindAndCapacity() {
        check(e_2.a(-2, a_2.SUSPEND, null), b_2.class, 64, null);
        check(e_2.a(-2, a_2.DROP_LATEST, null), k_2.class, 1, a_2.DROP_LATEST);
        check(e_2.a(-1, a_2.SUSPEND, null), k_2.class, 1, a_2.DROP_OLDEST);
        check(e_2.a(0, a_2.SUSPEND, null), b_2.class, 0, null);
        check(e_2.a(0, a_2.DROP_OLDEST, null), k_2.class, 1, a_2.DROP_OLDEST);
        check(e_2.a(Integer.MAX_VALUE, a_2.DROP_OLDEST, null), b_2.class, Integer.MAX_VALUE, null);
        check(e_2.a(5, a_2.SUSPEND, null), b_2.class, 5, null);
        check(e_2.a(5, a_2.DROP_LATEST, null), k_2.class, 5, a_2.DROP_LATEST);
        assertSame(callback, ((b_2) e_2.a(5, a_2.DROP_LATEST, callback)).onUndeliveredElement);
    }

    @Test(expected = IllegalArgumentException.class)
    public void aRejectsConflatedWithDroppingMode() {
        e_2.a(-1, a_2.DROP_LATEST, null);
    }

    @Test
    public void bAppliesDefaultsByMask() {
        b_2 channel = (b_2) e_2.b(5, a_2.DROP_LATEST, callback, 5, null);
        check(channel, k_2.class, 1, a_2.DROP_LATEST);
        assertEquals(null, channel.onUndeliveredElement);
        check(e_2.b(5, a_2.DROP_LATEST, callback, 2, null), b_2.class, 5, null);
    }
}
