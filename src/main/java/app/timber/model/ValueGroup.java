/*
 * Identifiable group with a list of integer values, a boxed id and a name. getValues hands out the
 * list itself, so changes made by callers alter the group.
 */
package app.timber.model;

import app.measure.Identifiable;

import java.util.ArrayList;

public class ValueGroup implements Identifiable {
    private ArrayList<Integer> values;
    private Integer id;
    private String name;

    public ArrayList<Integer> getValues() {
        return values;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }


}
