/*
 * Keeps the list of rows a variable belongs to, with each row held at most once: addToRow scans
 * the list before adding, and removeFromRow drops the row or does nothing if it is absent.
 */
package app.solver;

import java.util.ArrayList;

/**
 * A solver variable. id indexes VariablePool.indexedVariables (-1 until registered), and
 * rowUsageCount counts the row entries that hold it.
 */
public class Variable {

    public int id = -1;
    public int rowUsageCount = 0;
    final ArrayList<SolverRow> rows = new ArrayList<>();

    public final void addToRow(SolverRow row) {
        if (!rows.contains(row)) {
            rows.add(row);
        }
    }

    public final void removeFromRow(SolverRow row) {
        rows.remove(row);
    }
}
