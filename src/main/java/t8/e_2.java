package t8;

import kotlin.jvm.functions.Function1;

public abstract class e_2 {

    /**
     * Capacities -2 and -1 are sentinels, and 0 and Integer.MAX_VALUE get special handling. Any
     * other value is used directly as the buffer size.
     */
    public static final d_2 a(int capacity,
                              a_2 onBufferOverflow,
                              Function1 onUndeliveredElement) {

        b_2 channel;
        if (capacity != -2) {
            if (capacity != -1) {
                // Capacity 0 with a dropping mode becomes a k_2 of size 1. Integer.MAX_VALUE
                // always becomes a b_2, whatever the overflow mode.
                channel = capacity != 0
                        ? (capacity != Integer.MAX_VALUE
                        ? (onBufferOverflow == a_2.SUSPEND
                            ? (new b_2(capacity, onUndeliveredElement))
                            : (new k_2(capacity, onBufferOverflow, onUndeliveredElement)))
                        : (new b_2(Integer.MAX_VALUE, onUndeliveredElement)))
                        : (onBufferOverflow == a_2.SUSPEND
                            ? (new b_2(0, onUndeliveredElement))
                            : (new k_2(1, onBufferOverflow, onUndeliveredElement)));
            } else {
                // -1 selects the conflated mode, which only allows the default overflow behaviour
                if (onBufferOverflow != a_2.SUSPEND) {
                    throw new IllegalArgumentException("CONFLATED capacity cannot be used with non-default onBufferOverflow");
                }
                // The mode is forced to DROP_OLDEST with one slot.
                channel = new k_2(1, a_2.DROP_OLDEST, onUndeliveredElement);
            }
        } else {
            // With -2, suspending takes its size from d_2.a.a(); a dropping mode gets a one-slot
            // k_2.
            channel = onBufferOverflow == a_2.SUSPEND
                    ? (new b_2(d_2.a.a(), onUndeliveredElement))
                    : (new k_2(1, onBufferOverflow, onUndeliveredElement));
        }

        return channel;
    }

    // Each set bit of defaultsMask replaces the matching argument with its default value.
    public static d_2 b(int capacity, a_2 onBufferOverflow, Function1 onUndeliveredElement,
                        int defaultsMask, Object marker) {
        // For example, mask 5 (0b101) gives capacity 0 and a null callback but keeps the passed
        // onBufferOverflow.
        return a((defaultsMask & 1) != 0 ? 0 : capacity, (defaultsMask & 2) != 0 ? a_2.SUSPEND : onBufferOverflow,
                (defaultsMask & 4) != 0 ? null : onUndeliveredElement);
    }
}
