/*
 * Runs a two-stage registration behind a non-cancelable progress dialog. onPreExecute shows the
 * dialog, and doInBackground submits a RegisterUserTask to the default executor and blocks until
 * its RegisterResult arrives. onPostExecute maps that result to an error message or, when it
 * carries a key, starts a second app.measurement2.RegisterTask. That task's callback,
 * ResultForwarder, maps the second stage's own code to a message. Each failure path that returns
 * normally dismisses the progress dialog and, when a listener is set, reports to it; success data
 * is only passed on for the second stage's code 0.
 */
package app.dialogs;

import ee.almemex.counter.R;
import android.content.Context;
import android.os.AsyncTask;

import java.util.concurrent.ExecutionException;

import app.measurement2.RegisterUserTask;

import app.measurement2.TaskExecutors;

import app.measure.ErrorReporter;

public class RegisterTask extends AsyncTask<Void, Void, RegisterUserTask.RegisterResult> {

    public interface ResultListener {
        void onResult(boolean success, String data, String error, String field, String secret, String status);
    }

    private final Context context;
    private final String host;

    /**
     * Created in onPreExecute, so this is null until the task executes. Both stages dismiss this
     * same instance.
     */
    private Alert progressDialog;
    private String deviceId;
    private String secret;
    private String locale;
    private String email;
    private String token;

    private final ResultListener listener;

    public RegisterTask(Context context, String host, String deviceId, String secret, String email, String token, String locale, ResultListener listener) {
        this.context = context;
        this.host = host;
        this.deviceId = deviceId;
        this.secret = secret;
        this.email = email;
        this.token = token;
        this.locale = locale;
        this.listener = listener;
    }

    private void showError(String str) {
        AlertDialogs.createMessageDialog(context, str, true).show();
    }

    class ResultForwarder implements app.measurement2.RegisterTask.RegisterCallback {
        @Override
        public void onResult(int code, String data, String error, String field, String secret) {
            // Second-stage codes map as follows: 0 is success, 2, 3 and 4 give the
            // already-registered, invalid-email and no-connection texts, and anything else gives
            // the generic error. For example, code 3 yields status 0 with the invalid-email text.
            int status = 0;
            String msg = null;
            if (code == 0) {
                msg  = null;
                status = 1;
            } else if (code == 2) {
                status = 0;
                msg = context.getString(R.string.errorAlreadyRegistered);
            } else if (code == 3) {
                status = 0;
                msg = context.getString(R.string.errorInvalidEmail);
            } else if (code == 4) {
                status = 0;
                msg = context.getString(R.string.errorNoConnection);
            } else {
                status = 0;
                msg = context.getString(R.string.errorGeneric);
            }

            // The dialog is dismissed here because the first stage's success path leaves it open
            // across the second request.
            progressDialog.dismiss();
            if (listener != null) {
                // Here secret is the callback's argument, which shadows the field passed to the
                // constructor.
                if (status == 1)
                    listener.onResult(true, data, error, field, secret, null);
                else {
                    showError(msg);
                    listener.onResult(false, null, null, null, null, msg);
                }
            }
        }
    }

    @Override
    protected RegisterUserTask.RegisterResult doInBackground(Void... voids) {
        RegisterUserTask task = new RegisterUserTask(context, host, deviceId, secret, email, token, locale);
        try {
            // Blocks this background thread until the submitted task finishes. An interrupt or a
            // failure inside the task ends in null, which onPostExecute reports as the generic
            // error.
            return TaskExecutors.getDefaultExecutor(false).submit(task).get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            ErrorReporter.logException(e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(RegisterUserTask.RegisterResult result) {
        String str = null;
        boolean success = false;
        String key = null;

        // A null result, or code 2 without error text, falls to the generic message. Code 2 with
        // text shows that text, code 3 shows the no-connection message, code 1 goes on to the key
        // check, and any other code throws.
        if (result != null && !(result.getCode() == 2 && result.getError() == null)) {
            if (result.getCode() == 2 && result.getError() != null) {
                str = result.getError();
            } else if (result.getCode() == 3) {
                str = context.getString(R.string.errorNoConnection);
            } else if (result.getCode() != 1)
                throw new RuntimeException("Invalid code returned from RegisterServerHandler: " + result.getCode());
            else {
                key = result.getKey();
                // A code 1 result counts as success only with a non-null key, and that key is
                // handed to the second stage.
                if (key != null)
                    success = true;
            }
        } else
            str = context.getString(R.string.errorGeneric);

        if (success) {
            // Runs the second stage on the same default executor; the progress dialog stays up
            // until ResultForwarder dismisses it.
            new app.measurement2.RegisterTask(context, true, deviceId, email, key, new ResultForwarder()).executeOnExecutor(TaskExecutors.getDefaultExecutor(false));
        } else {
            showError(str);
            progressDialog.dismiss();
            if (listener != null)
                listener.onResult(false, null, null, null, null, str);
        }
    }

    @Override
    protected void onPreExecute() {
        progressDialog = new AlertDialogs.Builder(context, R.layout.progress_dialog).setCancelable(false).setText(R.id.progressText, context.getString(R.string.pleaseWait) + "...").create();
        progressDialog.show();
    }
}
