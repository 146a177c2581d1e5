/*
 * Pairs a string name with an int value, readable through public fields or getters.
 */
package model;

public class NamedValue {
    public String name;
    public int value;

    public NamedValue(String name, int val) {
        this.name = name;
        this.value = val;
    }

    public String getName() {
        return name;
    }

    public int getValue() {
        return value;
    }
}
