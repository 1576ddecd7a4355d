/*
 * Tests SolverRow.Variables, the map from each Variable in a row to its float coefficient, kept in
 * the order of the variables' ids. Every variable is registered with the shared VariablePool
 * first. Each entry is mirrored on the Variable through rowUsageCount and rows, and the tests
 * check that this link is made on the first put and undone whenever an entry is dropped, summed to
 * zero or cleared.
 */
package app.solver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ArrayRowTest {

    private final VariablePool pool = new VariablePool();
    private final SolverRow row = new SolverRow(pool);
    private final SolverRow.Variables vars = row.variables;

    /**
     * Registers a new Variable with the pool, which gives it its id; the order of these calls, not
     * the order of put, decides the entry order.
     */
    private Variable variable() {
        Variable v = new Variable();
        pool.register(v);
        return v;
    }

    @Test
    public void putKeepsEntriesInIdOrderAndOverwrites() {
        Variable a = variable();
        Variable b = variable();
        Variable c = variable();
        // Put in the order c, a, b yet read back as a, b, c, because entries are kept in id order.
        vars.put(c, 3);
        vars.put(a, 1);
        vars.put(b, 2);
        assertEquals(3, vars.getCurrentSize());
        assertSame(a, vars.getVariableAt(0));
        assertSame(c, vars.getVariableAt(2));
        assertEquals(2f, vars.getValueAt(1), 0f);
        // Reading past the last entry gives null and 0 rather than an exception.
        assertNull(vars.getVariableAt(3));
        assertEquals(0f, vars.getValueAt(3), 0f);
        vars.put(b, 5);
        assertEquals(5f, vars.get(b), 0f);
        // Overwriting b's coefficient leaves its usage count at 1: only the first put links the
        // row.
        assertEquals(1, b.rowUsageCount);
        assertTrue(b.rows.contains(row));
        // Putting 0 removes the entry and unlinks the row from b, so the size falls to 2.
        vars.put(b, 0);
        assertFalse(vars.contains(b));
        assertTrue(vars.contains(a));
        assertEquals(2, vars.getCurrentSize());
        assertEquals(0, b.rowUsageCount);
        assertFalse(b.rows.contains(row));
    }

    @Test
    public void putGrowsPastCapacityAndReusesFreedSlots() {
        // Twenty entries grow the map; after the fourth is removed and put back with 40, every
        // entry is still at position i with value i + 1 except that one, so the freed slot is
        // reused without breaking the order.
        Variable[] vs = new Variable[20];
        for (int i = 0; i < vs.length; i++) {
            vs[i] = variable();
            vars.put(vs[i], i + 1);
        }
        vars.remove(vs[3], true);
        vars.put(vs[3], 40);
        for (int i = 0; i < vs.length; i++) {
            assertSame(vs[i], vars.getVariableAt(i));
            assertEquals(i == 3 ? 40f : i + 1, vars.getValueAt(i), 0f);
        }
        assertEquals(20, vars.getCurrentSize());
    }

    @Test
    public void addSumsIgnoresTinyValuesAndUnlinksZero() {
        Variable a = variable();
        Variable b = variable();
        vars.add(b, 1, true);
        // So small a value is ignored by add, so a is neither stored nor linked.
        vars.add(a, 0.0005f, true);
        assertFalse(vars.contains(a));
        vars.add(a, 2, true);
        // Repeated adds sum, 2 + 1.5 giving 3.5, and a sorts before b because it was registered
        // first, even though b was added first.
        vars.add(a, 1.5f, true);
        assertEquals(3.5f, vars.get(a), 0f);
        assertSame(a, vars.getVariableAt(0));
        // Adding -3.5 brings the sum to 0, which removes the entry and unlinks a, leaving only b.
        vars.add(a, -3.5f, true);
        assertFalse(vars.contains(a));
        assertEquals(1, vars.getCurrentSize());
        assertEquals(0, a.rowUsageCount);
        assertFalse(a.rows.contains(row));
    }

    @Test
    public void removeReturnsCoefficientAndKeepsLinkUnlessAsked() {
        Variable a = variable();
        Variable b = variable();
        vars.put(a, 4);
        vars.put(b, 7);
        // remove returns the coefficient it took out; with false the row stays in b.rows, and a
        // second remove of the now missing entry returns 0 and, even with true, does not unlink b.
        assertEquals(7f, vars.remove(b, false), 0f);
        assertEquals(0f, vars.remove(b, true), 0f);
        assertTrue(b.rows.contains(row));
        assertEquals(4f, vars.remove(a, true), 0f);
        assertFalse(a.rows.contains(row));
        assertEquals(0, vars.getCurrentSize());
    }

    @Test
    public void substituteRowReplacesVariableByScaledDefinition() {
        Variable x = variable();
        Variable y = variable();
        Variable z = variable();
        SolverRow definition = new SolverRow(pool);
        // The definition row says x = 3y + z; substituting it into 2x + z adds the definition
        // scaled by x's coefficient 2, giving 6y + (1 + 2)z = 6y + 3z, and returns that factor 2.
        definition.variable = x;
        definition.variables.put(y, 3);
        definition.variables.put(z, 1);
        vars.put(x, 2);
        vars.put(z, 1);
        assertEquals(2f, vars.substituteRow(definition, true), 0f);
        assertFalse(vars.contains(x));
        assertEquals(6f, vars.get(y), 0f);
        assertEquals(3f, vars.get(z), 0f);
    }

    @Test
    public void invertDivideClearAndToString() {
        Variable a = variable();
        Variable b = variable();
        vars.put(a, 2);
        vars.put(b, -6);
        // invert negates every coefficient and divideByAmount(2) halves them: 2 becomes -2 then
        // -1, and -6 becomes 6 then 3.
        vars.invert();
        vars.divideByAmount(2);
        assertEquals(-1f, vars.get(a), 0f);
        assertEquals(3f, vars.get(b), 0f);
        // toString lists each entry as " -> value : variable" in entry order; clear empties the
        // map and unlinks every variable.
        assertEquals(" -> -1.0 : " + a + " -> 3.0 : " + b, vars.toString());
        vars.clear();
        assertEquals(0, vars.getCurrentSize());
        assertFalse(vars.contains(a));
        assertFalse(a.rows.contains(row));
        assertEquals("", vars.toString());
    }
}
