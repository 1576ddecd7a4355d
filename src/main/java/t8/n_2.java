package t8;

import r8.o2_2;

final class n_2 {
    public final o2_2 a;

    public n_2(o2_2 waiter) {
        this.a = waiter;
    }

    @Override
    public String toString() {
        // Used only for display; a holds the waiter given to the constructor.
        return "WaiterEB(" + a + ")";
    }
}
