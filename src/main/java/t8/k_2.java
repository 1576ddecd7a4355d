package t8;

import kotlin.jvm.functions.Function1;

/**
 * A buffered channel that drops elements as onBufferOverflow says when full.
 */
public class k_2 extends b_2 {
    public final a_2 onBufferOverflow;

    public k_2(int capacity, a_2 onBufferOverflow, Function1 onUndeliveredElement) {
        super(capacity, onUndeliveredElement);
        this.onBufferOverflow = onBufferOverflow;
    }
}
