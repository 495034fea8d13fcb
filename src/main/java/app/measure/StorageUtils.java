/*
 * Lists storages from getExternalFilesDirs, falling back to internal storage when none is present.
 * It resolves the saved path against that list, so a removed card never yields its old path.
 */
package app.measure;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ee.almemex.counter.R;

/**
 * The storages the app can keep its pictures on (the device's own, then any removable card) and
 * the one chosen in the settings.
 */
public class StorageUtils {

    public static List<StorageOption> getStorages(Context context) {
        List<StorageOption> options = new ArrayList<>();
        for (File dir : context.getExternalFilesDirs(null)) {
            // Entries are null for unmounted volumes. The first non-null one gets the device
            // label, so if only a card were listed, it would be labelled device.
            if (dir != null) {
                int label = options.isEmpty() ? R.string.storage_device : R.string.storage_sd_card;
                options.add(new StorageOption(context.getString(label), dir.getAbsolutePath()));
            }
        }
        // This fallback keeps the list from ever being empty, which the options.get(0) in
        // getStoragePath relies on.
        if (options.isEmpty()) {
            options.add(new StorageOption(context.getString(R.string.storage_device), context.getFilesDir().getAbsolutePath()));
        }
        return options;
    }

    /** The chosen storage while it is still there, else the device's own. */
    public static String getStoragePath(Context context) {
        List<StorageOption> options = getStorages(context);
        String selected = SharedPrefsProvider.getDefaultPrefs(context).getString("storage_path", null);
        for (StorageOption option : options) {
            if (option.getValue().equals(selected)) {
                return selected;
            }
        }
        return options.get(0).getValue();
    }

    /**
     * The path is stored without checks, and getStoragePath ignores it while it matches no current
     * option.
     */
    public static void setSelectedValue(Context context, String path) {
        SharedPrefsProvider.getDefaultPrefs(context).edit().putString("storage_path", path).apply();
    }
}
