package t8;

/**
 * A buffered channel holding up to capacity elements.
 */
public class b_2 implements d_2 {
    public final int capacity;
    public final i8.l_2 onUndeliveredElement;

    public b_2(int capacity, i8.l_2 onUndeliveredElement) {
        this.capacity = capacity;
        this.onUndeliveredElement = onUndeliveredElement;
    }
}
