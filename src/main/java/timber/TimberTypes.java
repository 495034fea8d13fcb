/*
 * Reads wood types through the content provider on every call, with nothing cached. getAll gives
 * only the visible types. findById, getTypeMap and getName include hidden rows, so older records
 * still find their type. getInstance returns a new object each time, holding the application
 * context.
 */
package timber;

import android.content.Context;
import android.database.Cursor;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

import app.timber.model.CounterEntry;
import app.tools.AppComponent;
import ee.almemex.db.MyContentProvider;

/**
 * The wood types from the wood_type table: the built-in ones and the account's own from the
 * server; a hidden one is flagged.
 */
public class TimberTypes {
    private final Context context;

    private TimberTypes(Context context) {
        this.context = context;
    }

    public static TimberTypes getInstance(Context context) {
        return new TimberTypes(context.getApplicationContext());
    }

    private List<CounterEntry> load(boolean withHidden) {
        int accountId = AppComponent.getInstance().getAccountStore().getActiveAccountId(context);
        // Built-in rows have a null account_id and appear for every account; other rows only for
        // the active account. A null hidden counts as visible.
        String selection = "(account_id IS NULL OR account_id = ?)" + (withHidden ? "" : " AND (hidden IS NULL OR hidden = 0)");
        List<CounterEntry> types = new ArrayList<>();
        // Rows come in _id order, and try-with-resources closes the cursor.
        try (Cursor c = context.getContentResolver().query(MyContentProvider.woodTypeUri, new String[]{"_id", "name", "hidden"},
                selection, new String[]{String.valueOf(accountId)}, "_id ASC")) {
            while (c.moveToNext()) {
                CounterEntry type = new CounterEntry(c.getInt(0), c.getString(1));
                // A null hidden column is stored as flag 0, and any other value as it is.
                type.setFlag(c.isNull(2) ? 0 : c.getInt(2));
                types.add(type);
            }
        }
        return types;
    }

    /** The types that can be chosen. */
    public List<CounterEntry> getAll() {
        return load(false);
    }

    public CounterEntry findById(Integer id) {
        // Searches the hidden rows too, so a type hidden since an item was saved is still found. A
        // null id finds nothing.
        for (CounterEntry type : load(true)) {
            if (id != null && type.getId() == id) return type;
        }
        return null;
    }

    public SparseArray<CounterEntry> getTypeMap() {
        SparseArray<CounterEntry> map = new SparseArray<>();
        // Keyed by _id with hidden types included, so one query serves many id lookups without the
        // repeated scans findById makes.
        for (CounterEntry type : load(true)) map.put(type.getId(), type);
        return map;
    }

    /** The type's name, or the label with its number when it is no longer in the table. */
    public String getName(int id) {
        CounterEntry type = findById(id);
        // Boxing the int means findById never gets null from here.
        return type != null ? type.getName() : CounterEntry.labelFor(context, id);
    }
}
