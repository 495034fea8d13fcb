/*
 * Offers the supported app locales in a spinner and applies the chosen one. The constructor fills
 * the spinner through SpinnerAdapter, which names each AppLocale by its string resource, and
 * preselects the current locale. OK compares the selection with the current locale and calls
 * setLocale only when they differ, reporting 0 in that case and 1 otherwise. Cancel reports 1
 * without changing the locale.
 */
package app.dialogs;

import ee.almemex.counter.R;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.widget.Spinner;

import java.util.List;

import app.locale.AppLocale;
import app.locale.LocaleManagerKt;

import app.measure.SpinnerListAdapter;



public class SpinnerDialog {
    private Context context;
    private Spinner spinner;
    private Dialog dialog;

    /**
     * result: 0 when a different locale was set, 1 otherwise.
     */
    public interface SelectionListener {
        void onSelected(int result);
    }

    private SelectionListener listener;

    @SuppressLint("InflateParams")
    public SpinnerDialog(Context context, SelectionListener listener) {
        this.context = context;
        this.listener = listener;

        dialog = new AlertDialogs.Builder(context, R.layout.spinner_dialog)
                .setTitle(R.string.languageDialogTitle)
                .setPositiveButton(R.string.ok, true, new OkListener())
                .setNegativeButton(R.string.cancel, true, new CancelListener())
                .create();

        List<AppLocale> locales = LocaleManagerKt.supportedLocales();
        SpinnerAdapter adapter = new SpinnerAdapter(context, false, locales);
        spinner = (Spinner) dialog.findViewById(R.id.spinner);
        spinner.setAdapter(adapter);

        // If the current locale is not among the supported ones, indexOfItem falls back to 0 and
        // the first entry is preselected.
        int selected = adapter.indexOfItem(LocaleManagerKt.getCurrentLocale(context));
        spinner.setSelection(selected);
    }

    public void show() {
        dialog.show();
    }

    public class SpinnerAdapter extends SpinnerListAdapter<AppLocale> {
        SpinnerAdapter(Context context, boolean relative, List<AppLocale> items) {
            super(context, relative, items);
        }
        @Override
        protected String getItemName(AppLocale item) {
            return context.getString(item.getNameResId());
        }

        /**
         * A linear search using equals. When nothing matches it returns 0 rather than -1, so for a
         * non-empty list the result is always a valid spinner position.
         */
        public int indexOfItem(AppLocale item) {
            for (int i=0; i<getCount(); i++) {
                AppLocale cmp = getItem(i);
                if (cmp.equals(item))
                    return i;
            }
            return 0;
        }
    }

    class CancelListener implements AlertDialogs.OkListener {
        @Override
        public void onClick(Alert alert) {
            if (listener != null)
                listener.onSelected(1);
        }
    }

    class OkListener implements AlertDialogs.OkListener {
        @Override
        public void onClick(Alert alert) {
            // The cast holds because the adapter is built only from AppLocale items.
            AppLocale selected = (AppLocale) spinner.getSelectedItem();
           // Choosing the locale already in use skips setLocale and reports 1, the same as cancel.
           if (!selected.equals(LocaleManagerKt.getCurrentLocale(context))) {
               LocaleManagerKt.setLocale(context, selected);
               if (listener != null)
                   listener.onSelected(0);
           } else {
               if (listener != null)
                   listener.onSelected(1);
            }
        }
    }
}
