/*
 * Stores the given array by reference, and only subclasses in this package can call the
 * constructor.
 */
package bytes;

/**
 * Holds a byte array; each kind says what its empty payload is.
 */
public abstract class BytePayload {
    final byte[] bytes;

    BytePayload(byte[] bytes) {
        this.bytes = bytes;
    }

    protected abstract byte[] emptyPayload();
}
