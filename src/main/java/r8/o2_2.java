package r8;

/**
 * A waiter: a suspended caller waiting on a channel.
 */
public interface o2_2 {
}
