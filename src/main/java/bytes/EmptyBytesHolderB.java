/*
 * Same as its sibling: wraps bytes, emptyPayload encodes an empty string.
 */
package bytes;

final class EmptyBytesHolderB extends BytePayload {
    EmptyBytesHolderB(byte[] bytes) {
        super(bytes);
    }
    @Override
    protected final byte[] emptyPayload() {
        return StringBytes.encode("");
    }
}
