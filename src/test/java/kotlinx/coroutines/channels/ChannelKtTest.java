/*
 * Checks how ChannelKt.Channel picks a channel class, capacity and overflow mode from its
 * arguments, reading the resulting fields directly. It also checks the refusal of a conflated
 * channel combined with a dropping mode. It also checks the Kotlin default-argument bridge, whose
 * mask bits choose which arguments fall back to their defaults.
 */
package kotlinx.coroutines.channels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import org.junit.Test;

public class ChannelKtTest {

    private final Function1<Object, Unit> callback = element -> Unit.INSTANCE;

    /**
     * A null overflow skips that check; the other casts hold because ConflatedBufferedChannel is
     * cast as a BufferedChannel as well.
     */
    private static void check(Channel channel, Class<?> kind, int capacity, BufferOverflow overflow) {
        assertSame(kind, channel.getClass());
        assertEquals(capacity, ((BufferedChannel) channel).capacity);
        if (overflow != null) {
            assertSame(overflow, ((ConflatedBufferedChannel) channel).onBufferOverflow);
        }
    }

    @Test
    public void channelChoosesKindAndCapacity() {
        // The capacities are the library's constants: -2 is BUFFERED, -1 is CONFLATED, 0 is
        // RENDEZVOUS and Integer.MAX_VALUE is UNLIMITED. BUFFERED with SUSPEND gives a buffer of
        // 64.
        check(ChannelKt.Channel(-2, BufferOverflow.SUSPEND, null), BufferedChannel.class, 64, null);
        check(ChannelKt.Channel(-2, BufferOverflow.DROP_LATEST, null), ConflatedBufferedChannel.class, 1, BufferOverflow.DROP_LATEST);
        check(ChannelKt.Channel(-1, BufferOverflow.SUSPEND, null), ConflatedBufferedChannel.class, 1, BufferOverflow.DROP_OLDEST);
        check(ChannelKt.Channel(0, BufferOverflow.SUSPEND, null), BufferedChannel.class, 0, null);
        // A rendezvous channel with a dropping mode becomes a conflated channel of one with that
        // mode; an unlimited one keeps BufferedChannel, because its buffer never fills.
        check(ChannelKt.Channel(0, BufferOverflow.DROP_OLDEST, null), ConflatedBufferedChannel.class, 1, BufferOverflow.DROP_OLDEST);
        check(ChannelKt.Channel(Integer.MAX_VALUE, BufferOverflow.DROP_OLDEST, null), BufferedChannel.class, Integer.MAX_VALUE, null);
        check(ChannelKt.Channel(5, BufferOverflow.SUSPEND, null), BufferedChannel.class, 5, null);
        check(ChannelKt.Channel(5, BufferOverflow.DROP_LATEST, null), ConflatedBufferedChannel.class, 5, BufferOverflow.DROP_LATEST);
        // The undelivered-element callback is passed on even when the result is conflated.
        assertSame(callback, ((BufferedChannel) ChannelKt.Channel(5, BufferOverflow.DROP_LATEST, callback)).onUndeliveredElement);
    }

    @Test(expected = IllegalArgumentException.class)
    public void channelRejectsConflatedWithDroppingMode() {
        ChannelKt.Channel(-1, BufferOverflow.DROP_LATEST, null);
    }

    @Test
    public void channelDefaultAppliesDefaultsByMask() {
        // Mask 5 is bits 1 and 4, so capacity and callback fall back to their defaults of 0 and
        // null while DROP_LATEST is kept. That gives Channel(0, DROP_LATEST, null), a conflated
        // channel of one. Mask 2 resets only the overflow mode to SUSPEND, leaving a plain buffer
        // of 5.
        BufferedChannel channel = (BufferedChannel) ChannelKt.Channel$default(5, BufferOverflow.DROP_LATEST, callback, 5, null);
        check(channel, ConflatedBufferedChannel.class, 1, BufferOverflow.DROP_LATEST);
        assertEquals(null, channel.onUndeliveredElement);
        check(ChannelKt.Channel$default(5, BufferOverflow.DROP_LATEST, callback, 2, null), BufferedChannel.class, 5, null);
    }
}
