/*
 * Plain mutable record with id, state, label, name, value and type, where state and type start at
 * 0. name has a setter but no getter in this class.
 */
package app.net;

public class PayRecord {
    public int id;
    public int state = 0;
    public String label;
    public String name;
    public String value;
    public int type = 0;

    public String getLabel() {
        return this.label;
    }

    public int getState() {
        return this.state;
    }

    public String getValue() {
        return this.value;
    }

    public int getId() {
        return this.id;
    }

    /**
     * True only when type is exactly 1, so the default of 0 reads as inactive.
     */
    public boolean isActive() {
        return this.type == 1;
    }

    public void setLabel(String string) {
        this.label = string;
    }

    public void setState(int n) {
        this.state = n;
    }

    public int getType() {
        return this.type;
    }

    public void setType(int n) {
        this.type = n;
    }

    public void setValue(String string) {
        this.value = string;
    }

    public void setId(int n) {
        this.id = n;
    }

    public void setName(String string) {
        this.name = string;
    }
}
