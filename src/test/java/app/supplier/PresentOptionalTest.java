/*
 * Checks Optional.of: the value is present and returned by get, equal to and hashing like another
 * Optional of an equal value, printed as Optional.of(value), and null is refused with a
 * NullPointerException.
 */
package app.supplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PresentOptionalTest {

    @Test
    public void ofHoldsValue() {
        Optional optional = Optional.of("x");
        assertTrue(optional.isPresent());
        assertEquals("x", optional.get());
        assertEquals(Optional.of("x"), optional);
        assertEquals(Optional.of("x").hashCode(), optional.hashCode());
        assertNotEquals(Optional.of("y"), optional);
        assertEquals("Optional.of(x)", optional.toString());
    }

    @Test(expected = NullPointerException.class)
    public void ofRejectsNull() {
        Optional.of(null);
    }
}
