/*
 * Identifiable item holding an id, a name and an integer flag, where equality and hashing use only
 * the id and toString gives the name.
 */
package app.timber.model;

import app.measure.Comparisons;
import app.measure.Identifiable;

public class FlaggedItem implements Identifiable {
    private int id;
    private String name;
    private Integer flag;
    public FlaggedItem() {
    }

    public Boolean isFlagged() {
        // The boolean expression is autoboxed, so this never returns null: a null flag reads as
        // false here.
        return flag != null && flag != 0;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public boolean equals(Object itemToCompare) {
        if (!(itemToCompare instanceof FlaggedItem)) {
            return false;
        } else {
            return Comparisons.areEqual(((FlaggedItem) itemToCompare).id, this.id);
        }
    }

    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return this.name;
    }

    public FlaggedItem(int id, String name) {
        this.id = id;
        this.name = name;
        this.flag = 0;
    }
}
