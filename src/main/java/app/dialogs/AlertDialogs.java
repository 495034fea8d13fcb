/*
 * Every dialog starts from alert_dialog, and the caller's layout or view goes into its
 * dialogContent area. Builder fills the title, message and buttons on the one Alert it made and
 * returns that same Alert from create. Views can therefore be looked up and changed before the
 * dialog is shown. The static factories cover message, confirmation and permission dialogs, and
 * createInfoPopup makes a PopupWindow instead.
 */
package app.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import app.measure.DeviceUtils;
import ee.almemex.counter.R;

/**
 * Builds the app's dialogs: a title, a message, the caller's own layout and up to two buttons.
 * The Boolean of the factories is whether the dialog can be cancelled.
 */
public class AlertDialogs {

    public interface OkListener {
        void onClick(Alert alert);
    }

    public static class Builder {
        private final Alert alert;

        /**
         * setContentView runs here, after Alert's constructor removed the title bar, and makes
         * every later findView call valid.
         */
        public Builder(Context context) {
            alert = new Alert(context);
            alert.setContentView(R.layout.alert_dialog);
        }

        /** The layout is inflated at once, so its views can be looked up before create. */
        public Builder(Context context, int layout) {
            this(context);
            LayoutInflater.from(alert.getContext()).inflate(layout, (ViewGroup) findView(R.id.dialogContent));
        }

        /**
         * The view is added as it is, so it must not already have a parent, or addView throws.
         */
        public Builder(Context context, View content) {
            this(context);
            ((ViewGroup) findView(R.id.dialogContent)).addView(content);
        }

        public View findView(int id) {
            return alert.findViewById(id);
        }

        public Button getPositiveButton() {
            return (Button) findView(R.id.positiveButton);
        }

        /**
         * A title, message or button keeps the visibility the layout gives it until its setter
         * shows it. The view at viewId must be a TextView or a subclass such as Button.
         */
        public Builder setText(int viewId, String text) {
            TextView view = (TextView) findView(viewId);
            view.setText(text);
            view.setVisibility(View.VISIBLE);
            return this;
        }

        public Builder setTitle(int title) {
            return setText(R.id.dialogTitle, alert.getContext().getString(title));
        }

        public Builder setMessage(int message) {
            return setMessage(alert.getContext().getString(message));
        }

        public Builder setMessage(String message) {
            return setText(R.id.dialogMessage, message);
        }

        /** dismiss: the button closes the dialog after the listener ran. */
        public Builder setPositiveButton(int text, boolean dismiss, OkListener listener) {
            return button(R.id.positiveButton, text, dismiss, listener);
        }

        public Builder setNegativeButton(int text, boolean dismiss, OkListener listener) {
            return button(R.id.negativeButton, text, dismiss, listener);
        }

        /**
         * The listener runs before the dismiss, so it can still read the dialog's views. With
         * dismiss false the dialog stays open and the listener decides when to close it. A null
         * listener makes the button only close the dialog, or do nothing when dismiss is false.
         */
        private Builder button(int id, int text, boolean dismiss, OkListener listener) {
            setText(id, alert.getContext().getString(text));
            findView(id).setOnClickListener(v -> {
                if (listener != null) listener.onClick(alert);
                if (dismiss) alert.dismiss();
            });
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            alert.setCancelable(cancelable);
            return this;
        }

        /** Back cancels, a touch outside does not. */
        public Builder setCancelableOnBackButton(boolean cancelable) {
            alert.setCancelable(cancelable);
            alert.setCanceledOnTouchOutside(false);
            return this;
        }

        public Builder onDismiss(DialogInterface.OnDismissListener listener) {
            alert.setOnDismissListener(listener);
            return this;
        }

        /**
         * Returns the same Alert on every call, and it does not show it.
         */
        public Alert create() {
            return alert;
        }
    }

    public static Alert createMessageDialog(Context context, int message, boolean cancelable) {
        return createMessageDialog(context, context.getString(message), cancelable);
    }

    /**
     * With cancelable false, the OK button is the user's only way to close it.
     */
    public static Alert createMessageDialog(Context context, String message, boolean cancelable) {
        return new Builder(context).setMessage(message).setPositiveButton(R.string.ok, true, null)
                .setCancelable(cancelable).create();
    }

    /** OK runs the listener, Cancel only closes. */
    public static Alert createConfirmation(Context context, String message, OkListener listener) {
        return new Builder(context).setMessage(message).setPositiveButton(R.string.ok, true, listener)
                .setNegativeButton(R.string.cancel, true, null).create();
    }

    /** lockedOut: the permission can only be granted in the app's system settings, which it offers. */
    public static void showPermissionsDialog(Context context, int message, boolean lockedOut) {
        // The dialog is shown at once and not returned, so callers cannot dismiss it themselves.
        Builder builder = new Builder(context).setMessage(message);
        if (lockedOut) {
            builder.setPositiveButton(R.string.app_settings, true, alert -> DeviceUtils.openAppSettings(context))
                    .setNegativeButton(R.string.cancel, true, null);
        } else {
            builder.setPositiveButton(R.string.ok, true, null);
        }
        builder.create().show();
    }

    /** Shown by the caller with showAsDropDown; a touch outside closes it. */
    public static PopupWindow createInfoPopup(Context context, String text) {
        // The info_popup root must be a TextView. Inflated with no parent, its layout params are
        // dropped, so the popup's size is given here as WRAP_CONTENT.
        TextView view = (TextView) LayoutInflater.from(context).inflate(R.layout.info_popup, null);
        view.setText(text);
        return new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
    }

    public static void dismissAlert(Alert alert) {
        if (alert != null) alert.dismiss();
    }
}
