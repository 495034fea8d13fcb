/*
 * Mutable id-and-name record exposed through Identifiable, with toString returning the name so it
 * can be shown directly as text. It also holds a nullable integer flag, read back as a tri-state
 * Boolean, and a static helper that builds a resource-based label from an id.
 */
package app.timber.model;

import ee.almemex.counter.R;
import android.content.Context;

import app.measure.Identifiable;

public class CounterEntry implements Identifiable {

    private int id;
    private String name;
    private Integer flag;

    public CounterEntry() {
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
        // Null stays null rather than false, 0 reads as false, and any other value, such as 2 or
        // -1, reads as true.
        return flag == null ? null : Boolean.valueOf(flag != 0);
    }

    public void setFlag(Integer flag) {
        this.flag = flag;
    }

    /**
     * Unlike the no-argument constructor, which leaves the flag null, this one starts it at 0, so
     * getFlag returns false rather than null.
     */
    public CounterEntry(int id, String name) {
        this.id = id;
        this.name = name;
        this.flag = 0;
    }

    /**
     * Text of R.string.timber_type_label, then a space, then the decimal id. For example, id 12
     * gives that text followed by " 12".
     */
    public static String labelFor(Context context, int id) {
        return context.getString(R.string.timber_type_label) + " " + java.lang.Integer.toString(id);
    }

    public void setId(int id) {
        this.id = id;
    }

}
