/*
 * Declares receive, which takes a Continuation, and tryReceive, which takes none; both return
 * Object.
 */
package kotlinx.coroutines.channels;

import kotlin.coroutines.Continuation;

public interface ReceiveChannel {

    Object receive(Continuation continuation);

    Object tryReceive();
}
