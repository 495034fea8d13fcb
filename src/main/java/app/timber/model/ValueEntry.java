/*
 * Public mutable pair of a nullable Double value and an int count, with no checks on either.
 */
package app.timber.model;

public class ValueEntry {
    public Double value;
    public int count;

    public ValueEntry(Double value, int count) {
        this.value = value;
        this.count = count;
    }
}
