/*
 * Declares trySend, which returns Object, and close, which takes a Throwable cause and returns a
 * boolean.
 */
package kotlinx.coroutines.channels;

public interface SendChannel {

    Object trySend(Object element);

    boolean close(Throwable cause);
}
