/*
 * Chooses a channel implementation from a capacity and an overflow mode, and hands
 * onUndeliveredElement unchanged to whichever one it builds. Channel$default first replaces the
 * masked arguments with their defaults (0, SUSPEND, null) and then calls Channel, so both entry
 * points share the same choice. Mask 7 sets all three bits, so any arguments with mask 7 become
 * Channel(0, SUSPEND, null), which builds BufferedChannel(0, null).
 */
package kotlinx.coroutines.channels;

import kotlin.jvm.functions.Function1;

public abstract class ChannelKt {

    /**
     * Capacities -2 and -1 are sentinels, and 0 and Integer.MAX_VALUE get special handling. Any
     * other value is used directly as the buffer size.
     */
    public static final Channel Channel(int capacity,
                                      BufferOverflow onBufferOverflow,
                                      Function1 onUndeliveredElement) {

        // Every branch assigns this. Since it is typed BufferedChannel, ConflatedBufferedChannel
        // must be a BufferedChannel subtype.
        BufferedChannel channel;
        // For example, Channel(-2, DROP_LATEST, f) takes the else branch below and gets
        // ConflatedBufferedChannel(1, DROP_LATEST, f).
        if (capacity != -2) {
            // For ordinary capacities: (5, SUSPEND) gives BufferedChannel(5), (5, DROP_OLDEST)
            // gives ConflatedBufferedChannel(5, DROP_OLDEST), and (0, SUSPEND) gives
            // BufferedChannel(0).
            if (capacity != -1) {
                // Capacity 0 with a dropping mode becomes a ConflatedBufferedChannel of size 1.
                // Integer.MAX_VALUE always becomes a BufferedChannel, whatever the overflow mode.
                channel = capacity != 0
                        ? (capacity != Integer.MAX_VALUE
                        ? (onBufferOverflow == BufferOverflow.SUSPEND
                            ? (new BufferedChannel(capacity, onUndeliveredElement))
                            : (new ConflatedBufferedChannel(capacity, onBufferOverflow, onUndeliveredElement)))
                        : (new BufferedChannel(Integer.MAX_VALUE, onUndeliveredElement)))
                        : (onBufferOverflow == BufferOverflow.SUSPEND
                            ? (new BufferedChannel(0, onUndeliveredElement))
                            : (new ConflatedBufferedChannel(1, onBufferOverflow, onUndeliveredElement)));
            } else {
                // -1 selects the conflated mode, which only allows the default overflow behaviour
                if (onBufferOverflow != BufferOverflow.SUSPEND) {
                    // Thrown before any channel is built, for example for Channel(-1, DROP_LATEST,
                    // f).
                    throw new IllegalArgumentException("CONFLATED capacity cannot be used with non-default onBufferOverflow");
                }
                // The mode is forced to DROP_OLDEST with one slot.
                channel = new ConflatedBufferedChannel(1, BufferOverflow.DROP_OLDEST, onUndeliveredElement);
            }
        } else {
            // With -2, suspending takes its size from Channel.Factory.getCHANNEL_DEFAULT_CAPACITY();
            // a dropping mode gets a one-slot ConflatedBufferedChannel.
            channel = onBufferOverflow == BufferOverflow.SUSPEND
                    ? (new BufferedChannel(Channel.Factory.getCHANNEL_DEFAULT_CAPACITY(), onUndeliveredElement))
                    : (new ConflatedBufferedChannel(1, onBufferOverflow, onUndeliveredElement));
        }

        return channel;
    }

    // Each set bit of defaultsMask replaces the matching argument with its default value.
    public static Channel Channel$default(int capacity, BufferOverflow onBufferOverflow, Function1 onUndeliveredElement,
                                          int defaultsMask, Object marker) {
        // For example, mask 5 (0b101) gives capacity 0 and a null callback but keeps the passed
        // onBufferOverflow.
        return Channel((defaultsMask & 1) != 0 ? 0 : capacity, (defaultsMask & 2) != 0 ? BufferOverflow.SUSPEND : onBufferOverflow,
                (defaultsMask & 4) != 0 ? null : onUndeliveredElement);
    }
}
