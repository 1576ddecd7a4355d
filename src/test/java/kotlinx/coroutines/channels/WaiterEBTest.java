/*
 * Checks that WaiterEB's toString wraps its waiter's own toString.
 */
package kotlinx.coroutines.channels;

import static org.junit.Assert.assertEquals;

import kotlinx.coroutines.Waiter;
import org.junit.Test;

public class WaiterEBTest {

    @Test
    public void toStringShowsWaiter() {
        Waiter waiter = new Waiter() {
            @Override
            public String toString() {
                return "w";
            }
        };
        // The result is WaiterEB( followed by the waiter's text and a closing parenthesis.
        assertEquals("WaiterEB(w)", new WaiterEB(waiter).toString());
    }
}
