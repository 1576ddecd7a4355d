package t8;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import r8.o2_2;

public class n_2Test {

    @Test
    public void toStringShowsWaiter() {
        o2_2 waiter = new o2_2() {
            @Override
            public String toString() {
                return "w";
            }
        };
        assertEquals("WaiterEB(w)", new n_2(waiter).toString());
    }
}
