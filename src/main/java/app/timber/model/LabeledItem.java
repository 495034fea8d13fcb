/*
 * Immutable, serializable record of an id, a name and a code string, all set once in the
 * constructor. Id and name are exposed through Identifiable, and the code through its own getter.
 */
package app.timber.model;

import app.measure.Identifiable;

import java.io.Serializable;

public class LabeledItem implements Identifiable, Serializable {

    private int id;
    private String name;
    private String code;

    public LabeledItem(int id, String name, String code) {
        this.id = id;
        this.name = name;
        this.code = code;
    }

    public String getCode() {
        return this.code;
    }


    @Override
    public int getId() {
        return this.id;
    }

    @Override
    public String getName() {
        return this.name;
    }

}
