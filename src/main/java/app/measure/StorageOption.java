/*
 * An immutable pair of the label shown to the user and the folder path that StorageUtils compares
 * and saves.
 */
package app.measure;

/** A place the app can keep its pictures: its label and its folder path. */
public class StorageOption {
    private final String label;
    private final String value;

    public StorageOption(String label, String value) {
        this.label = label;
        this.value = value;
    }

    public String getLabel() {
        return label;
    }

    public String getValue() {
        return value;
    }
}
