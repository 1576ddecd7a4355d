/*
 * Passes bytes to BytePayload; emptyPayload returns StringBytes' encoding of an empty string.
 */
package bytes;

final class EmptyBytesHolderA extends BytePayload {
    EmptyBytesHolderA(byte[] bytes) {
        super(bytes);
    }
    @Override
    protected final byte[] emptyPayload() {
        return StringBytes.encode("");
    }
}
