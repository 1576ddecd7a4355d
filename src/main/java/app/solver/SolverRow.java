/*
 * Pairs a row's defining variable with its coefficient store, which the constructor builds as an
 * ArrayRow tied to this row and the given pool. The variable field starts null and is set from
 * outside. All reads and edits of coefficients go through the Variables interface.
 */
package app.solver;

/**
 * One row of the solver: variable = sum of the coefficients in variables.
 */
public class SolverRow {

    public Variable variable = null;
    public final Variables variables;

    public SolverRow(VariablePool pool) {
        variables = new ArrayRow(this, pool);
    }

    public interface Variables {
        int getCurrentSize();

        Variable getVariableAt(int index);

        float getValueAt(int index);

        float get(Variable variable);

        boolean contains(Variable variable);

        void put(Variable variable, float value);

        void add(Variable variable, float value, boolean removeFromDefinition);

        float remove(Variable variable, boolean removeFromDefinition);

        float substituteRow(SolverRow row, boolean removeFromDefinition);

        void clear();

        void invert();

        void divideByAmount(float amount);
    }
}
