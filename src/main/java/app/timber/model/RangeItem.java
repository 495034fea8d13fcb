/*
 * Identifiable item with a name, optional float lower and upper limits and a nullable integer
 * flag. It is compared and hashed by id alone, and toString returns the name.
 */
package app.timber.model;

import app.measure.Comparisons;
import app.measure.Identifiable;

public class RangeItem implements Identifiable {
    private int id;
    private String name;
    private Float minLimit;
    private Float maxLimit;
    private Integer flag;

    public RangeItem() {
    }

    public Float getMinLimit() {
        return minLimit;
    }

    public Float getMaxLimit() {
        return maxLimit;
    }

    public Boolean isFlagged() {
        // A flag that was never set, as after the no-argument constructor, gives null; 0 gives
        // false and any other value gives true.
        if (flag == null) {
            return null;
        }
        return flag != 0;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public boolean equals(Object itemToCompare) {
        // Null and any non-RangeItem are unequal; otherwise only the ids are compared, consistent
        // with hashCode returning the id.
        if (!(itemToCompare instanceof RangeItem)) {
            return false;
        } else {
            return Comparisons.areEqual(((RangeItem) itemToCompare).id, this.id);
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

    public RangeItem(int id, String name) {
        this.id = id;
        this.name = name;
        this.flag = 0;
    }
}
