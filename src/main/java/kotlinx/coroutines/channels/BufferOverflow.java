/*
 * Lists the three choices a channel has when its buffer is full.
 */
package kotlinx.coroutines.channels;

/**
 * Behaviours when a bounded buffer is full.
 */
public enum BufferOverflow {
    /**
     * The default value; ChannelKt.Channel rejects any other mode with capacity -1.
     */
    SUSPEND,
    DROP_OLDEST,
    DROP_LATEST
}
