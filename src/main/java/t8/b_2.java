package t8;

import kotlin.jvm.functions.Function1;

/**
 * A buffered channel holding up to capacity elements.
 */
public class b_2 implements d_2 {
    public final int capacity;
    public final Function1 onUndeliveredElement;

    public b_2(int capacity, Function1 onUndeliveredElement) {
        this.capacity = capacity;
        this.onUndeliveredElement = onUndeliveredElement;
    }
}
