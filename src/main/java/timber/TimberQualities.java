/*
 * Reads wood qualities through the content provider on every call, with nothing cached. getAll
 * leaves out hidden rows. findById and getName search the hidden rows as well, so a quality that
 * is no longer offered still resolves to its name. getInstance returns a new object each time,
 * holding the application context.
 */
package timber;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import app.timber.model.CounterItem;
import app.tools.AppComponent;
import ee.almemex.db.MyContentProvider;

/**
 * The wood qualities from the wood_quality table: the built-in ones and the account's own from the
 * server; a hidden one is flagged.
 */
public class TimberQualities {
    private final Context context;

    private TimberQualities(Context context) {
        this.context = context;
    }

    public static TimberQualities getInstance(Context context) {
        return new TimberQualities(context.getApplicationContext());
    }

    private List<CounterItem> load(boolean withHidden) {
        int accountId = AppComponent.getInstance().getAccountStore().getActiveAccountId(context);
        // Rows with a null account_id are shared by all accounts, and the others are kept only for
        // the active account. A null hidden counts as visible.
        String selection = "(account_id IS NULL OR account_id = ?)" + (withHidden ? "" : " AND (hidden IS NULL OR hidden = 0)");
        List<CounterItem> qualities = new ArrayList<>();
        // Sorting by _id keeps the list order stable between calls. try-with-resources closes the
        // cursor.
        try (Cursor c = context.getContentResolver().query(MyContentProvider.woodQualityUri, new String[]{"_id", "name", "hidden"},
                selection, new String[]{String.valueOf(accountId)}, "_id ASC")) {
            while (c.moveToNext()) {
                CounterItem quality = new CounterItem(c.getInt(0), c.getString(1));
                // A null hidden column becomes flag 0. Any other value is kept as stored, for
                // example 1 for a hidden quality.
                quality.setFlag(c.isNull(2) ? 0 : c.getInt(2));
                qualities.add(quality);
            }
        }
        return qualities;
    }

    /** The qualities that can be chosen. */
    public List<CounterItem> getAll() {
        return load(false);
    }

    public CounterItem findById(Integer id) {
        // Each lookup runs a fresh query and a linear scan. A null id matches nothing, so the
        // result is null.
        for (CounterItem quality : load(true)) {
            if (id != null && quality.getId() == id) return quality;
        }
        return null;
    }

    /** The quality's name, or the label with its number when it is no longer in the table. */
    public String getName(int id) {
        CounterItem quality = findById(id);
        // The int argument is boxed on the way to findById, so the id passed there is never null.
        return quality != null ? quality.getName() : CounterItem.labelFor(context, id);
    }
}
