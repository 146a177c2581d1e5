/*
 * Stores one solver row's coefficients as a singly linked list threaded through three parallel
 * arrays and kept sorted by variable id. variableIds and values hold each entry, nextIndices holds
 * the index of the next entry, head is the first index, and -1 ends the list. A new entry takes
 * the slot after tail, or a freed slot marked with id -1, and the arrays double when no slot is
 * left. Adding or removing an entry also adjusts the variable's usageInRowCount and calls addToRow
 * or removeFromRow, so the variable side tracks this row. Lookups by position or by variable walk
 * from head, bounded by currentSize.
 */
package layout.solver;

import java.util.Arrays;

/**
 * Row storage kept as a linked list in parallel arrays, ordered by variable id.
 */
public class ArrayLinkedVariables implements ArrayRow.RowVariables {
    /**
     * Magnitude below which accumulate treats a value as zero: it skips additions inside ±0.001
     * and unlinks entries whose sum lands there.
     */
    public static float EPSILON = 0.001f;
    public int currentSize;
    public int maxSize;
    /**
     * Only ever cleared here, by removeVariable, when the removed variable is the one it holds.
     */
    public SolverVariable firstVariable;
    public int[] variableIds;
    public int[] nextIndices;
    public float[] values;
    /**
     * Array index of the first entry, which has the lowest id, or -1 when the list is empty.
     */
    public int head;
    /**
     * Highest slot index handed out so far. Until isFull, the next new slot is tail + 1;
     * afterwards, removeVariable points tail at the slot it frees.
     */
    public int tail;
    /**
     * Set once every slot up to the array end has been handed out; from then on, inserts look for
     * freed slots before growing.
     */
    public boolean isFull;
    public final ArrayRow row;
    /**
     * Its solverVariables array maps stored ids back to SolverVariable objects for getVariable,
     * clear and toString.
     */
    public final BitmapUtils cache;

    public ArrayLinkedVariables(ArrayRow arrayRow, BitmapUtils variableCache) {
        this.currentSize = 0;
        this.maxSize = 8;
        this.firstVariable = null;
        this.variableIds = new int[8];
        this.nextIndices = new int[8];
        this.values = new float[8];
        this.head = -1;
        this.tail = -1;
        this.isFull = false;
        this.row = arrayRow;
        this.cache = variableCache;
    }

    @Override
    public float getValueAt(int index) {
        int current = this.head;

        for (int counter = 0; current != -1 && counter < this.currentSize; ++counter) {
            if (counter == index) {
                return this.values[current];
            }

            current = this.nextIndices[current];
        }

        return 0.0F;
    }

    @Override
    public float updateFromRow(ArrayRow definition, boolean removeFromDefinition) {
        float value = this.getVariableValue(definition.variable);
        this.removeVariable(definition.variable, removeFromDefinition);
        ArrayRow.RowVariables definitionVariables = definition.variables;
        int size = definitionVariables.getCurrentSize();

        for (int index = 0; index < size; ++index) {
            SolverVariable variable = definitionVariables.getVariable(index);
            this.accumulate(variable, definitionVariables.getVariableValue(variable) * value, removeFromDefinition);
        }

        return value;
    }

    @Override
    public final float removeVariable(SolverVariable variable, boolean removeFromDefinition) {
        if (this.firstVariable == variable) {
            this.firstVariable = null;
        }

        int current = this.head;
        if (current == -1) {
            return 0.0F;
        } else {
            int previous = -1;

            for (int counter = 0; current != -1 && counter < this.currentSize; ++counter) {
                int next;
                if (this.variableIds[current] == variable.id) {
                    // Removing the head moves head to its successor; otherwise the predecessor
                    // kept in previous is relinked past this entry.
                    if (current == this.head) {
                        this.head = this.nextIndices[current];
                    } else {
                        int[] links = this.nextIndices;
                        links[previous] = links[current];
                    }

                    if (removeFromDefinition) {
                        variable.removeFromRow(this.row);
                    }

                    --variable.usageInRowCount;
                    --this.currentSize;
                    this.variableIds[current] = -1;
                    if (this.isFull) {
                        this.tail = current;
                    }

                    return this.values[current];
                }

                next = this.nextIndices[current];
                previous = current;
                current = next;
            }

            return 0.0F;
        }
    }

    @Override
    public final void clear() {
        // Calls removeFromRow on every listed variable, then empties the list. Slot contents stay
        // in place, but tail at -1 and isFull false make later inserts hand out slots from index 0
        // again.
        int current = this.head;

        for (int counter = 0; current != -1 && counter < this.currentSize; ++counter) {
            // A slot whose id has no cached variable is skipped.
            SolverVariable variable = this.cache.solverVariables[this.variableIds[current]];
            if (variable != null) {
                variable.removeFromRow(this.row);
            }

            current = this.nextIndices[current];
        }

        this.head = -1;
        this.tail = -1;
        this.isFull = false;
        this.currentSize = 0;
    }

    @Override
    public final void addVariable(SolverVariable variable, float value) {
        if (value == 0.0F) {
            this.removeVariable(variable, true);
        } else {
            int current = this.head;
            // Empty list: the entry goes into slot 0 and becomes head.
            if (current == -1) {
                this.head = 0;
                this.values[0] = value;
                this.variableIds[0] = variable.id;
                this.nextIndices[0] = -1;
                ++variable.usageInRowCount;
                variable.addToRow(this.row);
                ++this.currentSize;
                if (!this.isFull) {
                    ++this.tail;
                    if (this.tail >= this.variableIds.length) {
                        this.isFull = true;
                        this.tail = this.variableIds.length - 1;
                    }
                }

            } else {
                int previous = -1;

                for (int counter = 0; current != -1 && counter < this.currentSize; ++counter) {
                    if (this.variableIds[current] == variable.id) {
                        this.values[current] = value;
                        return;
                    }

                    // Because the list is sorted, previous ends as the last entry with a smaller
                    // id, which is the new entry's predecessor. Example: with ids 3 and 7,
                    // inserting 5 stops previous at 3, so 5 is linked between 3 and 7. Inserting 1
                    // leaves previous at -1, so the new entry becomes head.
                    if (this.variableIds[current] < variable.id) {
                        previous = current;
                    }

                    current = this.nextIndices[current];
                }

                // Slot choice comes in three steps. The first is the never-used index tail + 1.
                // Once the arrays are full, the slot at tail is used if a removal marked it free.
                // Failing both, a scan takes the first id -1 slot, provided there are fewer
                // entries than slots.
                int availableIndex = this.tail + 1;
                if (this.isFull) {
                    if (this.variableIds[this.tail] != -1) {
                        availableIndex = this.variableIds.length;
                    } else {
                        availableIndex = this.tail;
                    }
                }

                if (availableIndex >= this.variableIds.length && this.currentSize < this.variableIds.length) {
                    for (int index = 0; index < this.variableIds.length; ++index) {
                        if (this.variableIds[index] == -1) {
                            availableIndex = index;
                            break;
                        }
                    }
                }

                // No free slot: capacity doubles (8 becomes 16), all three arrays are copied, and
                // the first new index, the old length, is used. tail is set just below it so the
                // increment further down lands on that index.
                if (availableIndex >= this.variableIds.length) {
                    availableIndex = this.variableIds.length;
                    this.maxSize *= 2;
                    this.isFull = false;
                    this.tail = availableIndex - 1;
                    this.values = Arrays.copyOf(this.values, this.maxSize);
                    this.variableIds = Arrays.copyOf(this.variableIds, this.maxSize);
                    this.nextIndices = Arrays.copyOf(this.nextIndices, this.maxSize);
                }

                this.variableIds[availableIndex] = variable.id;
                this.values[availableIndex] = value;
                if (previous != -1) {
                    this.nextIndices[availableIndex] = this.nextIndices[previous];
                    this.nextIndices[previous] = availableIndex;
                } else {
                    this.nextIndices[availableIndex] = this.head;
                    this.head = availableIndex;
                }

                ++variable.usageInRowCount;
                variable.addToRow(this.row);
                int size = ++this.currentSize;
                if (!this.isFull) {
                    ++this.tail;
                }

                // Reaching the array length marks the arrays full, so the next insert looks for
                // freed slots or grows.
                if (size >= this.variableIds.length) {
                    this.isFull = true;
                }

                if (this.tail >= this.variableIds.length) {
                    this.isFull = true;
                    this.tail = this.variableIds.length - 1;
                }

            }
        }
    }

    @Override
    public boolean hasVariable(SolverVariable variable) {
        int current = this.head;
        if (current == -1) {
            return false;
        } else {
            for (int counter = 0; current != -1 && counter < this.currentSize; ++counter) {
                if (this.variableIds[current] == variable.id) {
                    return true;
                }

                current = this.nextIndices[current];
            }

            return false;
        }
    }

    @Override
    public void accumulate(SolverVariable variable, float value, boolean removeFromDefinition) {
        if (value > -EPSILON && value < EPSILON) {
            return;
        }

        int current = this.head;
        if (current == -1) {
            this.head = 0;
            this.values[0] = value;
            this.variableIds[0] = variable.id;
            this.nextIndices[0] = -1;
            ++variable.usageInRowCount;
            variable.addToRow(this.row);
            ++this.currentSize;
            if (!this.isFull) {
                ++this.tail;
                if (this.tail >= this.variableIds.length) {
                    this.isFull = true;
                    this.tail = this.variableIds.length - 1;
                }
            }

        } else {
            int previous = -1;

            for (int counter = 0; current != -1 && counter < this.currentSize; ++counter) {
                if (this.variableIds[current] == variable.id) {
                    float[] rowValues = this.values;
                    float sum = rowValues[current] + value;
                    if (sum > -EPSILON && sum < EPSILON) {
                        sum = 0.0F;
                    }
                    rowValues[current] = sum;
                    if (sum == 0.0F) {
                        if (current == this.head) {
                            this.head = this.nextIndices[current];
                        } else {
                            int[] links = this.nextIndices;
                            links[previous] = links[current];
                        }

                        if (removeFromDefinition) {
                            variable.removeFromRow(this.row);
                        }

                        if (this.isFull) {
                            this.tail = current;
                        }

                        --variable.usageInRowCount;
                        --this.currentSize;
                    }

                    return;
                }

                if (this.variableIds[current] < variable.id) {
                    previous = current;
                }

                current = this.nextIndices[current];
            }

            int availableIndex = this.tail + 1;
            if (this.isFull) {
                if (this.variableIds[this.tail] != -1) {
                    availableIndex = this.variableIds.length;
                } else {
                    availableIndex = this.tail;
                }
            }

            if (availableIndex >= this.variableIds.length && this.currentSize < this.variableIds.length) {
                for (int index = 0; index < this.variableIds.length; ++index) {
                    if (this.variableIds[index] == -1) {
                        availableIndex = index;
                        break;
                    }
                }
            }

            if (availableIndex >= this.variableIds.length) {
                availableIndex = this.variableIds.length;
                this.maxSize *= 2;
                this.isFull = false;
                this.tail = availableIndex - 1;
                this.values = Arrays.copyOf(this.values, this.maxSize);
                this.variableIds = Arrays.copyOf(this.variableIds, this.maxSize);
                this.nextIndices = Arrays.copyOf(this.nextIndices, this.maxSize);
            }

            this.variableIds[availableIndex] = variable.id;
            this.values[availableIndex] = value;
            if (previous != -1) {
                this.nextIndices[availableIndex] = this.nextIndices[previous];
                this.nextIndices[previous] = availableIndex;
            } else {
                this.nextIndices[availableIndex] = this.head;
                this.head = availableIndex;
            }

            ++variable.usageInRowCount;
            variable.addToRow(this.row);
            ++this.currentSize;
            if (!this.isFull) {
                ++this.tail;
            }

            if (this.tail >= this.variableIds.length) {
                this.isFull = true;
                this.tail = this.variableIds.length - 1;
            }

        }
    }

    @Override
    public SolverVariable getVariable(int index) {
        int current = this.head;

        for (int counter = 0; current != -1 && counter < this.currentSize; ++counter) {
            if (counter == index) {
                return this.cache.solverVariables[this.variableIds[current]];
            }

            current = this.nextIndices[current];
        }

        return null;
    }

    @Override
    public final float getVariableValue(SolverVariable variable) {
        int current = this.head;

        for (int counter = 0; current != -1 && counter < this.currentSize; ++counter) {
            if (this.variableIds[current] == variable.id) {
                return this.values[current];
            }

            current = this.nextIndices[current];
        }

        return 0.0F;
    }

    @Override
    public void divideByAmount(float amount) {
        int current = this.head;

        for (int counter = 0; current != -1 && counter < this.currentSize; ++counter) {
            float[] rowValues = this.values;
            rowValues[current] /= amount;
            current = this.nextIndices[current];
        }

    }

    @Override
    public void negate() {
        int current = this.head;

        for (int counter = 0; current != -1 && counter < this.currentSize; ++counter) {
            float[] rowValues = this.values;
            rowValues[current] *= -1.0F;
            current = this.nextIndices[current];
        }

    }

    @Override
    public String toString() {
        String result = "";
        int current = this.head;

        for (int counter = 0; current != -1 && counter < this.currentSize; ++counter) {
            result = result + " -> ";
            result = result + this.values[current] + " : ";
            result = result + this.cache.solverVariables[this.variableIds[current]];
            current = this.nextIndices[current];
        }

        return result;
    }

    @Override
    public int getCurrentSize() {
        return this.currentSize;
    }
}
