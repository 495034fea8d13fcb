/*
 * Sends one request through app.measurement2.RegisterTask as soon as the handler is constructed,
 * and turns the task's status code into a result code and a user-facing message. Error results
 * show a message dialog before the optional listener is called. The listener receives the result
 * code, the task's data, and the message as its last argument.
 */
package app.dialogs;

import ee.almemex.counter.R;
import android.content.Context;

import app.measurement2.RegisterTask;
import app.measurement2.TaskExecutors;

public class RequestHandler {

    /**
     * code: 0 on success, 2 on a shown error, 3 on a shown error for task result 2.
     */
    public interface ResultListener {
        void onResult(int code, String data, String error, String field, String secret, String status);
    }

    private Context context;
    private ResultListener listener;
    private String account;
    private String endpoint;

    /**
     * Constructing the handler starts the request immediately; params goes straight to the task
     * and is not stored.
     */
    public RequestHandler(Context context, String params, String account, String endpoint, ResultListener listener) {
        this.context = context;
        this.listener = listener;
        this.endpoint = endpoint;
        this.account = account;
        startRequest(params);
    }

    private void showError(String str) {
        AlertDialogs.createMessageDialog(context, str, true).show();
    }

    private void startRequest(String params) {
        new RegisterTask(context, true, account, endpoint, params, new RegisterTask.RegisterCallback() {
            @Override
            public void onResult(int code, String data, String error, String field, String secret) {
                String payload = null;
                int result = 0;
                // Code 0 gives result 0 and no message. Code 2 gives 3 with the
                // passphrase-rejected text, while codes 3, 4 and any other give 2 with the
                // invalid-email, no-connection or generic text. For instance, code 4 yields result
                // 2 and the no-connection string.
                if (code == 0) {
                    result = 0;
                } else if (code == 2) {
                    result = 3;
                    payload = context.getString(R.string.error_passphrase_rejected);
                } else if (code == 3) {
                    result = 2;
                    payload = context.getString(R.string.errorInvalidEmail);
                } else if (code == 4) {
                    result = 2;
                    payload = context.getString(R.string.errorNoConnection);
                } else {
                    result = 2;
                    payload = context.getString(R.string.errorGeneric);
                }

                // The error dialog is shown before the listener runs, and it is also shown when no
                // listener is set.
                if (result == 2 || result == 3)
                    showError(payload);

                if (listener != null)
                    listener.onResult(result, data, error, field, secret, payload);
            }
        }).executeOnExecutor(TaskExecutors.getDefaultExecutor(true));
    }
}
