// Stand-in for kotlinx-coroutines-core's Channel: the library itself is left out, as the
// channel classes in src/main/java share its package and names.
package kotlinx.coroutines.channels;

/**
 * A channel, as made by ChannelKt.Channel.
 */
public interface Channel {

    final class Factory {
        // Size of a default buffered channel: 64 unless the system property sets it.
        private static final int CHANNEL_DEFAULT_CAPACITY = Integer.getInteger("kotlinx.coroutines.channels.defaultBuffer", 64);

        public static int getCHANNEL_DEFAULT_CAPACITY() {
            return CHANNEL_DEFAULT_CAPACITY;
        }
    }
}
