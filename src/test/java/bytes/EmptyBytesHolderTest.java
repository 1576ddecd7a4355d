/*
 * Checks that both holder classes return a zero-length emptyPayload whatever bytes they were built
 * with, and that StringBytes.encode produces UTF-8, where the accented letter takes two bytes.
 */
package bytes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EmptyBytesHolderTest {

    @Test
    public void emptyPayloadIsNoBytes() {
        assertEquals(0, new EmptyBytesHolderA(new byte[] {1}).emptyPayload().length);
        assertEquals(0, new EmptyBytesHolderB(new byte[] {1}).emptyPayload().length);
        assertArrayEquals(new byte[] {'a', (byte) 0xC3, (byte) 0xA9}, StringBytes.encode("a\u00e9"));
    }
}
