/*
 * Wraps one Waiter in a final field set by the constructor, and toString prints it inside
 * WaiterEB(...).
 */
package kotlinx.coroutines.channels;

import kotlinx.coroutines.Waiter;

final class WaiterEB {
    public final Waiter waiter;

    public WaiterEB(Waiter waiter) {
        this.waiter = waiter;
    }

    @Override
    public String toString() {
        // Used only for display; waiter holds the waiter given to the constructor.
        return "WaiterEB(" + waiter + ")";
    }
}
