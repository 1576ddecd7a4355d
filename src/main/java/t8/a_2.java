package t8;

/**
 * Behaviours when a bounded buffer is full.
 */
public enum a_2 {
    /**
     * The default value; e_2.a rejects any other mode with capacity -1.
     */
    SUSPEND,
    DROP_OLDEST,
    DROP_LATEST
}
