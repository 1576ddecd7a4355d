// Stand-in for kotlinx-coroutines-core's BufferedChannel: the library itself is left out, as the
// channel classes in src/main/java share its package and names.
package kotlinx.coroutines.channels;

import kotlin.jvm.functions.Function1;

/**
 * A buffered channel holding up to capacity elements.
 */
public class BufferedChannel implements Channel {
    public final int capacity;
    public final Function1 onUndeliveredElement;

    public BufferedChannel(int capacity, Function1 onUndeliveredElement) {
        // No check here, unlike kotlinx, which rejects a negative capacity.
        this.capacity = capacity;
        this.onUndeliveredElement = onUndeliveredElement;
    }
}
