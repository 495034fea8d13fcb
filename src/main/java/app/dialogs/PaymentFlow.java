/*
 * Fetches a one-time nonce in the background while a progress dialog is shown, then opens a
 * payment page through an ACTION_VIEW intent. requestPayment shows the dialog and calls
 * NonceFetcher off the main thread. Back on the main thread, it ignores the result if cancel ran,
 * shows an error when the nonce is null, or otherwise builds the page URL and launches it. The
 * cancelled flag is the only link between the cancel button and the running task: the fetch is not
 * stopped, only its result is dropped.
 */
package app.dialogs;

import app.tools.AppComponent;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.TextView;

import ee.almemex.counter.R;

import java.net.MalformedURLException;
import java.net.URL;

import app.measurement2.NonceFetcher;

import app.measure.DeviceUtils;
import app.measure.HashUtils;


public class PaymentFlow {
    private Context context;
    private Alert progressDialog;
    private int packageId;
    /**
     * cancel sets this flag and nothing resets it, so after a cancel this instance never opens the
     * page again.
     */
    private boolean cancelled = false;

    public PaymentFlow(Context context, int packageId) {
        this.context = context;
        this.progressDialog = new AlertDialogs.Builder(context, R.layout.progress_dialog).setNegativeButton(R.string.cancel, true, this::onCancel).setCancelable(false).create();
        this.packageId = packageId;
        ((TextView) progressDialog.findViewById(R.id.progressText)).setText(context.getString(R.string.please_wait) + "...");
    }

    private void showRequestError() {
        // Marks the flow cancelled and closes the progress dialog before the message appears. Any
        // exception from building or showing the message is printed and swallowed.
        cancel();
        try {
            AlertDialogs.createMessageDialog(context, R.string.error_occured_request_not_completed, true).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onCancel(Alert alert) {
        cancel();
    }

    private void openPaymentPage(String nonce) {
        String baseUrl;
        try {
            URL parsed = new URL(AppComponent.getInstance().getBaseUrl());
            // Only the scheme and authority are kept, so any path or query in the configured base
            // URL is dropped. A malformed base URL becomes an unchecked exception, thrown on the
            // main thread from onPostExecute.
            baseUrl = parsed.getProtocol() + "://" + parsed.getAuthority();
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        }

        String deviceId = DeviceUtils.getDeviceId(context);
        String raw = deviceId + "-" + nonce;
        // The challenge is the lowercase hex SHA-256 of the device id and the nonce, joined by a
        // hyphen.
        String challenge = HashUtils.sha256Hex(raw).toLowerCase();

        String urlString = baseUrl + "?payment_package=" + packageId + "&nonce=" + nonce + "&challenge=" + challenge;


        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
        context.startActivity(intent);
    }

    public void cancel() {
        cancelled = true;
        AlertDialogs.dismissAlert(progressDialog);
    }

    @SuppressLint("StaticFieldLeak")
    public void requestPayment() {
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                NonceFetcher fetcher = new NonceFetcher(context);
                return fetcher.fetchNonce();
            }

            @Override
            protected void onPostExecute(String nonce) {
                // The flag is checked first, so a nonce that arrives after cancel never opens the
                // page, even when it is non-null.
                if (cancelled)
                    AlertDialogs.dismissAlert(progressDialog);
                else if (nonce == null)
                    showRequestError();
                else {
                    openPaymentPage(nonce);
                    // The page is launched before the progress dialog closes.
                    AlertDialogs.dismissAlert(progressDialog);
                }
            }

            @Override
            protected void onPreExecute() {
                progressDialog.show();
            }
        };
        task.execute();
    }
}
