/*
 * Same shape as CounterEntry: a mutable id and name with a nullable integer flag read as a
 * tri-state Boolean. Its static label helper draws on R.string.timber_quality_label instead.
 */
package app.timber.model;

import android.content.Context;

import ee.almemex.counter.R;

import app.measure.Identifiable;

public class CounterItem implements Identifiable {
    private int id;
    private String name;
    private Integer flag;

    public CounterItem() {
    }

    @Override
    public int getId() {
        return id;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return this.name;
    }

    public Boolean getFlag() {
        // Null gives null, 0 gives false and any nonzero value gives true.
        return flag == null ? null : Boolean.valueOf(flag != 0);
    }

    public void setFlag(Integer flag) {
        this.flag = flag;
    }

    public CounterItem(int id, String name) {
        this.id = id;
        this.name = name;
        this.flag = 0;
    }

    /**
     * For example, id 3 gives that label's text followed by " 3".
     */
    public static String labelFor(Context context, int id) {
        return context.getString(R.string.timber_quality_label) + " " + java.lang.Integer.toString(id);
    }

    public void setId(int id) {
        this.id = id;
    }

}
