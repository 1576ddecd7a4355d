// Stand-in for kotlinx-coroutines-core's Waiter: the library itself is left out, as the channel
// classes in src/main/java share its package and names.
package kotlinx.coroutines;

/**
 * A waiter: a suspended caller waiting on a channel.
 */
public interface Waiter {
}
