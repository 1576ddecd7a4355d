// Stand-in for kotlinx-coroutines-core's ConflatedBufferedChannel: the library itself is left
// out, as the channel classes in src/main/java share its package and names.
package kotlinx.coroutines.channels;

import kotlin.jvm.functions.Function1;

/**
 * A buffered channel that drops elements as onBufferOverflow says when full.
 */
public class ConflatedBufferedChannel extends BufferedChannel {
    public final BufferOverflow onBufferOverflow;

    public ConflatedBufferedChannel(int capacity, BufferOverflow onBufferOverflow, Function1 onUndeliveredElement) {
        // Unchecked here; kotlinx requires capacity of at least 1 and an overflow other than
        // SUSPEND.
        super(capacity, onUndeliveredElement);
        this.onBufferOverflow = onBufferOverflow;
    }
}
