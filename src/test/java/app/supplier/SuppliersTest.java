/*
 * Tests Suppliers.memoize and Suppliers.ofInstance with a delegate that counts its calls and
 * returns a different string each time, so seeing the same value twice proves it was cached.
 * memoize runs on both a plain and a Serializable delegate, and the two must behave alike.
 */
package app.supplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;

import java.io.Serializable;
import org.junit.Test;

public class SuppliersTest {

    /**
     * Returns value1, value2 and so on, one higher per call, and keeps the count for the
     * assertions.
     */
    static class Counting implements Supplier {
        int calls;

        @Override
        public Object get() {
            calls++;
            return "value" + calls;
        }
    }

    static class SerializableCounting extends Counting implements Serializable {
    }

    @Test
    public void memoizeCallsDelegateOnce() {
        for (Counting delegate : new Counting[] {new Counting(), new SerializableCounting()}) {
            Supplier memo = Suppliers.memoize(delegate);
            assertEquals("value1", memo.get());
            assertEquals("value1", memo.get());
            assertEquals(1, delegate.calls);
            // Memoizing a memoized supplier returns it as is rather than wrapping it again.
            assertSame(memo, Suppliers.memoize(memo));
            assertEquals("Suppliers.memoize(<supplier that returned value1>)", memo.toString());
        }
    }

    @Test(expected = NullPointerException.class)
    public void memoizeRejectsNull() {
        Suppliers.memoize(null);
    }

    @Test
    public void ofInstanceReturnsInstanceAndComparesByIt() {
        Supplier supplier = Suppliers.ofInstance("a");
        assertEquals("a", supplier.get());
        assertEquals(Suppliers.ofInstance("a"), supplier);
        assertEquals(Suppliers.ofInstance("a").hashCode(), supplier.hashCode());
        assertNotEquals(Suppliers.ofInstance("b"), supplier);
        // ofInstance accepts null, unlike memoize, and two such suppliers are equal.
        assertEquals(Suppliers.ofInstance(null), Suppliers.ofInstance(null));
        assertEquals("Suppliers.ofInstance(a)", supplier.toString());
    }
}
