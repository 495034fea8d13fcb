/*
 * Lets the user pick one storage location from a radio list and saves it. The constructor builds
 * the dialog and loads the options from StorageUtils. It adds one radio button per option, using
 * the option's list index as the view id, and checks the button whose value equals the current
 * storage path. A checked-change callback keeps selectedIndex in step with the user's choice. The
 * save button writes the selected option's value back through StorageUtils, and both buttons
 * dismiss the dialog and report the index and a reason to the optional ChoiceListener.
 */
package app.dialogs;

import ee.almemex.counter.R;
import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.List;

import app.measure.StorageOption;
import app.measure.StorageUtils;
import app.measure.ViewUtils;



public class ChoiceDialog {
    /**
     * reason: 1 when the selection was saved, 0 when the dialog was cancelled.
     */
    public interface ChoiceListener {
        void onChoice(int code, int reason);
    }

    private Context context;
    private Alert dialog;

    private RadioGroup optionGroup;
    private final List<StorageOption> options;

    private int selectedIndex;
    private ChoiceListener listener;

    class CancelListener implements AlertDialogs.OkListener {
        @Override
        public void onClick(Alert dialog) {
            dialog.dismiss();
            if (listener != null)
                listener.onChoice(selectedIndex, 0);
        }
    }

    class SaveSelectionListener implements AlertDialogs.OkListener {
        @Override
        public void onClick(Alert dialog) {
            dialog.dismiss();
            // This needs a non-empty option list. If no option matched the current path,
            // selectedIndex is still 0, so the first option is saved.
            String name = options.get(selectedIndex).getValue();
            StorageUtils.setSelectedValue(context, name);
            if (listener != null)
                listener.onChoice(selectedIndex,  1);
        }
    }

    private RadioButton createOption(String title, int id) {
        // The group is passed as the parent only for layout params and the button is not attached
        // (false); the constructor sets its check state and adds it afterwards.
        RadioButton button = (RadioButton) LayoutInflater.from(context).inflate(R.layout.choice_item, optionGroup, false);
        button.setText(title);
        button.setId(id);
        return button;
    }

    @SuppressLint("InflateParams")
    public ChoiceDialog(Context context, ChoiceListener listener) {
        this.context = context;
        this.listener = listener;

        this.dialog = new AlertDialogs.Builder(context, R.layout.choice_dialog)
                .setTitle(R.string.choiceDialogTitle).setPositiveButton(R.string.ok, true, new SaveSelectionListener())
                .setNegativeButton(R.string.cancel, true, new CancelListener()).create();

        optionGroup = (RadioGroup) dialog.findViewById(R.id.choiceGroup);
        options = StorageUtils.getStorages(context);

        // Each option value is compared with equals against this path, so the path must not be
        // null. If several values match, selectedIndex keeps the last one.
        String current = StorageUtils.getStoragePath(context);
        for (int i=0; i<options.size(); i++) {
            StorageOption option = options.get(i);
            RadioButton button = createOption(option.getLabel(), i);
            if (current.equals(option.getValue())) {
                button.setChecked(true);
                selectedIndex = i;
            }

            optionGroup.addView(button);
        }

        ViewUtils.setDialogWidthToContent(dialog, optionGroup);
        // This is registered only after the loop, so the setChecked calls above never reach
        // onOptionChecked; that is why the loop sets selectedIndex directly.
        this.optionGroup.setOnCheckedChangeListener(this::onOptionChecked);
    }

    // Button ids are the option indexes.
    private void onOptionChecked(RadioGroup group, int checkedId) {
        selectedIndex = checkedId;
    }

    public void show() {
        dialog.show();
    }
}
