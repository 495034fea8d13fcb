/*
 * Runs one sync round from the UI. start() checks connectivity and can show a cancellable progress
 * dialog. It then queues the account sync, the device info, wood type and wood quality downloads,
 * and a pending upload on a shared executor. Only the account sync reports back, through
 * SyncResultHandler. That handler closes the progress dialog and either calls onFinished directly
 * or shows an error dialog whose dismissal calls it. The started flag, claimed through tryStart,
 * lets only the first of that result or a cancel press act.
 */
package app.measurement2;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.TextView;

import ee.almemex.api.upload.UploadService;
import ee.almemex.counter.R;

import java.util.concurrent.ExecutorService;

import app.dialogs.Alert;
import app.dialogs.AlertDialogs;

import app.measure.ConnectivityHelper;
import app.measure.NetworkUtils;
import app.measure.SharedPrefsProvider;

public class SyncController {

    private Context context;
    /**
     * Set once by tryStart and never cleared, so each controller handles a single sync outcome.
     */
    private boolean started = false;

    private boolean showProgress;
    private boolean warnIfOffline;
    private Alert progressDialog;
    /**
     * May be null; every call goes through runOnFinished, which skips it then.
     */
    private Runnable onFinished;

    public SyncController(Context context, boolean showProgress, boolean warnIfOffline) {
        this(context, showProgress, warnIfOffline, null);
    }

    public SyncController(Context context, boolean showProgress, boolean warnIfOffline, Runnable onFinished) {
        this.context = context;
        this.showProgress = showProgress;
        this.warnIfOffline = warnIfOffline;
        this.onFinished = onFinished;
    }

    private void runOnFinished() {
        if (onFinished != null) {
            onFinished.run();
        }
    }

    /**
     * Ties onFinished to the closing of a message dialog, so a caller waiting on it resumes only
     * after the user dismisses the message.
     */
    private void attachDismissListener(Dialog dialog) {
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                runOnFinished();
            }
        });
    }

    class SyncResultHandler implements SyncTask.SyncCallback {

        @Override
        public void onSyncResult(int resultCode, int status) {
            // Returns early when the user already cancelled, so no second onFinished and no error
            // dialog follow the cancel path.
            if (!tryStart())
                return;

            if (progressDialog != null)
                AlertDialogs.dismissAlert(progressDialog);

            if (resultCode == SyncTask.stateOk) {
                runOnFinished();
            } else {
                Dialog dialog;
                SharedPreferences accountPrefs = SharedPrefsProvider.getCurrentAccountPrefs(context);
                // Accounts that lack the is_personal preference are treated as personal.
                boolean isPersonal = accountPrefs.getBoolean("is_personal", true);

                // Each failing state maps to one message dialog. Any resultCode other than stateOk
                // and these four throws IllegalStateException, after the sync was already claimed.
                if (resultCode == SyncTask.stateError) {
                    dialog = AlertDialogs.createMessageDialog(context, R.string.error_occured_request_not_completed, false);
                } else if (resultCode == SyncTask.stateUnauthorized) {
                    // status is passed as a format argument into the account warning text.
                    String msg = context.getString(R.string.account_error_warning, status);
                    dialog = AlertDialogs.createMessageDialog(context, msg, false);
                } else if (resultCode == SyncTask.stateOffline) {
                    dialog = AlertDialogs.createMessageDialog(context, R.string.error_check_connection, false);
                } else if (resultCode == SyncTask.statePaymentRequired) {
                    String msg;
                    // Personal accounts are shown their measurement count; other accounts get the
                    // payment warning.
                    if (isPersonal) {
                        msg = context.getString(R.string.you_have_n_measurements,
                                ConnectivityHelper.getMeasurementCount(context));
                    } else {
                        msg = context.getString(R.string.payment_due_warning);
                    }

                    dialog = AlertDialogs.createMessageDialog(context, msg, true);
                } else
                    throw new IllegalStateException("Invalid resultCode: " + resultCode);

                attachDismissListener(dialog);

                // No dialog is shown unless the context is an Activity that is not finishing;
                // without one, onFinished runs at once.
                if (context instanceof Activity && !((Activity) context).isFinishing()) {
                    dialog.show();
                } else {
                    runOnFinished();
                }
            }
        }
    }

    private void startSync() {
        // All five jobs share this executor; the AsyncTasks are started with executeOnExecutor so
        // they run on it too.
        ExecutorService executor = TaskExecutors.getDefaultExecutor(true);

        executor.execute(new SyncTask(context, new SyncResultHandler()));
        new DeviceInfoTask(context).executeOnExecutor(executor);
        new WoodTypeSyncTask(context).executeOnExecutor(executor);
        new WoodQualitySyncTask(context).executeOnExecutor(executor);
        executor.execute(this::uploadPending);
    }

    private void uploadPending() {
        UploadService.Companion.startUpload(context);
    }

    /**
     * Negative button of the progress dialog. If it claims the start first, onFinished runs now
     * and the later sync result is ignored.
     */
    private void onCancelRequested(Alert alert) {
        if (tryStart()) {
            runOnFinished();
        }
    }

    private void showNoInternetDialog(Context context) {
        Dialog dialog = AlertDialogs.createMessageDialog(context, R.string.you_currently_have_no_internet_connection, true);
        attachDismissListener(dialog);
        dialog.show();
    }

    private void showProgressDialog(Context context) {
        progressDialog = new AlertDialogs.Builder(context, R.layout.progress_dialog)
                .setCancelable(false)
                .setNegativeButton(R.string.cancel, true, SyncController.this::onCancelRequested)
                .create();
        TextView text = progressDialog.findViewById(R.id.progressText);
        text.setText(context.getString(R.string.syncing));
        progressDialog.show();
    }

    private synchronized boolean tryStart() {
        if (started)
            return false;

        started = true;
        return true;
    }

    /**
     * When offline and warnIfOffline is false, onFinished runs at once, so a waiting caller goes on.
     */
    public void start() {
        if (NetworkUtils.isConnected(context)) {
            if (showProgress)
                showProgressDialog(context);

            startSync();
        } else if (warnIfOffline) {
            showNoInternetDialog(context);
        } else {
            runOnFinished();
        }
    }
}
