/*
 * Encodes text as UTF-8 bytes; a null string throws NullPointerException.
 */
package bytes;

import java.nio.charset.StandardCharsets;

public final class StringBytes {

    private StringBytes() {
    }

    public static byte[] encode(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
