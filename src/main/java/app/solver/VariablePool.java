/*
 * Gives each registered variable a dense id counting from zero and stores it at that index,
 * doubling the array when it is full.
 */
package app.solver;

import java.util.Arrays;

/**
 * Holds every registered variable at the index of its id.
 */
public class VariablePool {

    Variable[] indexedVariables = new Variable[32];
    private int count = 0;

    /**
     * Gives the variable the next free id and stores it under that id.
     */
    public void register(Variable variable) {
        // For example, the 33rd call sees count 32 at length 32, copies into 64 slots and assigns
        // id 32.
        if (count >= indexedVariables.length) {
            indexedVariables = Arrays.copyOf(indexedVariables, indexedVariables.length * 2);
        }
        variable.id = count;
        indexedVariables[count++] = variable;
    }
}
