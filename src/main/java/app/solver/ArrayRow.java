/*
 * Holds the nonzero coefficients of one solver row as a singly linked list threaded through three
 * parallel arrays, kept in ascending variable id order. put and add first walk from head to find
 * an entry. If there is none, they link a new one in after the last smaller id. The new entry goes
 * into a slot taken after tail, a slot freed by remove, or a slot in freshly doubled arrays. As
 * entries appear and disappear, put, add, remove and clear call addToRow or removeFromRow with the
 * owning solver row and adjust each variable's rowUsageCount. substituteRow builds on get, remove
 * and add to replace one variable by another row's expression.
 */
package app.solver;

import java.util.Arrays;

/**
 * Sparse variable/value storage kept as a linked list over parallel arrays,
 * ordered by variable id.
 */
public class ArrayRow implements SolverRow.Variables {

    /**
     * In add, an incoming value strictly between -EPSILON and EPSILON is ignored, and a summed
     * coefficient in that range is snapped to 0 and its entry unlinked.
     */
    private static float EPSILON = 0.001f;
    /**
     * Number of live entries; every walk stops after this many steps as well as at a -1 link.
     */
    int size = 0;
    /**
     * Length of the three arrays; doubled whenever no free slot can be found.
     */
    private int capacity = 8;
    private Variable lastVariable = null;
    /**
     * Variable id per slot; remove writes -1 into the slot it frees so the scans in put and add
     * can find it, while never-used slots past tail still hold the 0 the arrays were created or
     * grown with.
     */
    private int[] variableIds = new int[capacity];
    /**
     * Slot of the next entry in id order, or -1 after the last entry.
     */
    private int[] nextIndices = new int[capacity];
    private float[] values = new float[capacity];
    /**
     * Slot of the entry with the smallest id, or -1 when the row is empty.
     */
    private int head = -1;
    /**
     * Highest slot handed out in sequence while not full; once full, remove and add point it at
     * the slot they just freed so the next insertion can take it.
     */
    private int tail = -1;
    /**
     * Set once tail reaches the end of the arrays (put also sets it once size does); cleared when
     * the arrays grow.
     */
    private boolean full = false;
    /**
     * Row passed to addToRow and removeFromRow as entries are added or dropped.
     */
    private final SolverRow solver;
    /**
     * Maps stored ids back to Variable objects in clear, getVariableAt and toString.
     */
    protected final VariablePool variablePool;

    ArrayRow(SolverRow solver, VariablePool variablePool) {
        this.solver = solver;
        this.variablePool = variablePool;
    }

    @Override
    public float getValueAt(int index) {
        int count = 0;
        int current = head;
        while (current != -1 && count < size) {
            if (count == index) {
                return values[current];
            }
            current = nextIndices[current];
            count++;
        }
        return 0;
    }

    @Override
    public float substituteRow(SolverRow row, boolean removeFromDefinition) {
        float amount = get(row.variable);
        remove(row.variable, removeFromDefinition);
        SolverRow.Variables rowVariables = row.variables;
        int rowVariablesSize = rowVariables.getCurrentSize();
        for (int i = 0; i < rowVariablesSize; i++) {
            Variable variable = rowVariables.getVariableAt(i);
            add(variable, rowVariables.get(variable) * amount, removeFromDefinition);
        }
        return amount;
    }

    @Override
    public final float remove(Variable variable, boolean removeFromDefinition) {
        if (lastVariable == variable) {
            lastVariable = null;
        }
        if (head == -1) {
            return 0;
        }
        int count = 0;
        int current = head;
        int previous = -1;
        while (current != -1 && count < size) {
            if (variableIds[current] == variable.id) {
                if (current == head) {
                    head = nextIndices[current];
                } else {
                    nextIndices[previous] = nextIndices[current];
                }
                if (removeFromDefinition) {
                    variable.removeFromRow(solver);
                }
                variable.rowUsageCount--;
                size--;
                // Frees the slot for the -1 scan in put and add; the value is still read for the
                // return below.
                variableIds[current] = -1;
                // When full, tail is pointed at this freed slot so the next insertion reuses it
                // without scanning.
                if (full) {
                    tail = current;
                }
                return values[current];
            }
            previous = current;
            current = nextIndices[current];
            count++;
        }

        return 0;
    }

    @Override
    public final void clear() {
        int count = 0;
        int current = head;
        while (current != -1 && count < size) {
            Variable variable = variablePool.indexedVariables[variableIds[current]];
            if (variable != null) {
                variable.removeFromRow(solver);
            }
            current = nextIndices[current];
            count++;
        }
        head = -1;
        tail = -1;
        full = false;
        size = 0;
    }

    @Override
    public final void put(Variable v, float value) {
        if (value == 0) {
            remove(v, true);
            return;
        }
        // An empty row always places its first entry in slot 0.
        if (head == -1) {
            head = 0;
            values[head] = value;
            variableIds[head] = v.id;
            nextIndices[head] = -1;
            v.rowUsageCount++;
            v.addToRow(solver);
            size++;
            if (!full) {
                tail++;
                if (tail >= variableIds.length) {
                    full = true;
                    tail = variableIds.length - 1;
                }
            }
            return;
        }
        int count = 0;
        int current = head;
        int previous = -1;
        while (current != -1 && count < size) {
            if (variableIds[current] == v.id) {
                values[current] = value;
                return;
            }
            // The list is sorted, so previous ends as the last entry with a smaller id, which is
            // where v must be linked to keep the order.
            if (variableIds[current] < v.id) {
                previous = current;
            }
            current = nextIndices[current];
            count++;
        }

        // Slot choice: normally the slot after tail. When full, tail is reused only if its slot
        // was freed; otherwise the candidate is past the end, which triggers the scan or the
        // growth below.
        int availableSlot = tail + 1;
        if (full) {
            if (variableIds[tail] != -1) {
                availableSlot = variableIds.length;
            } else {
                availableSlot = tail;
            }
        }

        // There was an unused slot in the array.
        if (availableSlot >= variableIds.length && size < variableIds.length) {
            for (int j = 0; j < variableIds.length; j++) {
                if (variableIds[j] == -1) {
                    availableSlot = j;
                    break;
                }
            }
        }

        // No free slot, so capacity doubles and the entry goes at the old length. For example,
        // with 8 live entries, full set and slot 7 in use, availableSlot is 8, the arrays grow to
        // 16, and tail becomes 7 here and 8 after the increment below.
        if (availableSlot >= variableIds.length) {
            availableSlot = variableIds.length;
            capacity *= 2;
            full = false;
            tail = availableSlot - 1;

            values = Arrays.copyOf(values, capacity);
            variableIds = Arrays.copyOf(variableIds, capacity);
            nextIndices = Arrays.copyOf(nextIndices, capacity);
        }

        variableIds[availableSlot] = v.id;
        values[availableSlot] = value;
        // Links after previous, or makes the entry the new head when every existing id is larger.
        if (previous != -1) {
            nextIndices[availableSlot] = nextIndices[previous];
            nextIndices[previous] = availableSlot;
        } else {
            nextIndices[availableSlot] = head;
            head = availableSlot;
        }
        v.rowUsageCount++;
        v.addToRow(solver);
        size++;
        if (!full) {
            tail++;
        }

        // Marks full once every slot is live, even if tail has not reached the end.
        if (size >= variableIds.length) {
            full = true;
        }

        if (tail >= variableIds.length) {
            full = true;
            tail = variableIds.length - 1;
        }
    }

    @Override
    public boolean contains(Variable v) {
        if (head == -1) {
            return false;
        }
        int count = 0;
        int current = head;
        while (current != -1 && count < size) {
            if (variableIds[current] == v.id) {
                return true;
            }
            current = nextIndices[current];
            count++;
        }

        return false;
    }

    @Override
    public void add(Variable v, float value, boolean removeFromDefinition) {
        if (value > -EPSILON && value < EPSILON) {
            return;
        }
        if (head == -1) {
            head = 0;
            values[head] = value;
            variableIds[head] = v.id;
            nextIndices[head] = -1;
            v.rowUsageCount++;
            v.addToRow(solver);
            size++;
            if (!full) {
                tail++;
                if (tail >= variableIds.length) {
                    full = true;
                    tail = variableIds.length - 1;
                }
            }
            return;
        }
        int count = 0;
        int current = head;
        int previous = -1;
        while (current != -1 && count < size) {
            if (variableIds[current] == v.id) {
                values[current] += value;
                if (values[current] > -EPSILON && values[current] < EPSILON) {
                    values[current] = 0;
                }
                if (values[current] == 0) {
                    // Unlinks the cancelled entry; when full, tail then points at its slot for
                    // reuse.
                    if (current == head) {
                        head = nextIndices[current];
                    } else {
                        nextIndices[previous] = nextIndices[current];
                    }
                    if (removeFromDefinition) {
                        v.removeFromRow(solver);
                    }
                    if (full) {
                        tail = current;
                    }
                    v.rowUsageCount--;
                    size--;
                }
                return;
            }
            if (variableIds[current] < v.id) {
                previous = current;
            }
            current = nextIndices[current];
            count++;
        }

        // Slot choice, the free-slot scan and growth work as in put.
        int availableSlot = tail + 1;

        if (full) {
            if (variableIds[tail] != -1) {
                availableSlot = variableIds.length;
            } else {
                availableSlot = tail;
            }
        }

        if (availableSlot >= variableIds.length && size < variableIds.length) {
            for (int j = 0; j < variableIds.length; j++) {
                if (variableIds[j] == -1) {
                    availableSlot = j;
                    break;
                }
            }
        }

        if (availableSlot >= variableIds.length) {
            availableSlot = variableIds.length;
            capacity *= 2;
            full = false;
            tail = availableSlot - 1;
            values = Arrays.copyOf(values, capacity);
            variableIds = Arrays.copyOf(variableIds, capacity);
            nextIndices = Arrays.copyOf(nextIndices, capacity);
        }

        variableIds[availableSlot] = v.id;
        values[availableSlot] = value;
        if (previous != -1) {
            nextIndices[availableSlot] = nextIndices[previous];
            nextIndices[previous] = availableSlot;
        } else {
            nextIndices[availableSlot] = head;
            head = availableSlot;
        }
        v.rowUsageCount++;
        v.addToRow(solver);
        size++;
        if (!full) {
            tail++;
        }
        if (tail >= variableIds.length) {
            full = true;
            tail = variableIds.length - 1;
        }
    }

    @Override
    public int getCurrentSize() {
        return size;
    }

    @Override
    public Variable getVariableAt(int index) {
        int count = 0;
        int current = head;
        while (current != -1 && count < size) {
            if (count == index) {
                return variablePool.indexedVariables[variableIds[current]];
            }
            current = nextIndices[current];
            count++;
        }
        return null;
    }

    @Override
    public final float get(Variable v) {
        int count = 0;
        int current = head;
        while (current != -1 && count < size) {
            if (variableIds[current] == v.id) {
                return values[current];
            }
            current = nextIndices[current];
            count++;
        }
        return 0;
    }

    @Override
    public void divideByAmount(float value) {
        int count = 0;
        int current = head;
        while (current != -1 && count < size) {
            values[current] /= value;
            current = nextIndices[current];
            count++;
        }
    }

    @Override
    public void invert() {
        int count = 0;
        int current = head;
        while (current != -1 && count < size) {
            values[current] *= -1;
            current = nextIndices[current];
            count++;
        }
    }

    @Override
    public String toString() {
        String result = "";
        int count = 0;
        int current = head;
        while (current != -1 && count < size) {
            result += " -> ";
            result += values[current] + " : ";
            result += variablePool.indexedVariables[variableIds[current]];
            current = nextIndices[current];
            count++;
        }
        return result;
    }
}
