package t8;

/**
 * A channel, as made by e_2.a.
 */
public interface d_2 {

    final class a {
        // Size of a default buffered channel: 64 unless the system property sets it.
        private static final int b = Integer.getInteger("kotlinx.coroutines.channels.defaultBuffer", 64);

        public static int a() {
            return b;
        }
    }
}
