/*
 * Lets the user fill a text field by scanning a QR code with the camera or by typing, and on
 * submit returns the text to the caller as the "qr_code" extra with RESULT_OK. The camera runs
 * from onResume until onPause. Each scan replaces the field's text and pauses scanning for two
 * seconds before the preview resumes. Non-empty field text is kept across activity recreation
 * through the saved instance state.
 */
package ee.almemex;

import ee.almemex.counter.R;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;

import com.google.zxing.Result;

import scanner.QrScannerView;

import app.capture.ui.BaseActivity;


public class ZxingQrScanActivity extends BaseActivity implements QrScannerView.ResultHandler {
    private QrScannerView scannerView;
    private EditText inputText;
    private ImageButton submitButton;

    /**
     * Bundle key under which the field's text is saved and restored.
     */
    private String textValueKey = "ed_text_value";

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.qr_scan_activity);

        ViewGroup contentFrame = findViewById(R.id.scannerContainer);
        scannerView = new QrScannerView(this);
        contentFrame.addView(scannerView);

        inputText = findViewById(R.id.inputText);
        submitButton = findViewById(R.id.submitButton);
        submitButton.setOnClickListener(new SubmitClickListener());
    }

    @Override
    public void onPause() {
        super.onPause();
        scannerView.stopCamera();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Restoring runs after onCreate, so inputText already exists here.
        if (savedInstanceState.containsKey(textValueKey)) {
            inputText.setText(savedInstanceState.getString(textValueKey));
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();        // Register ourselves as a handler for scan results.
        scannerView.setResultHandler(this);
        // Start camera on resume
        scannerView.setAspectTolerance(0.2f);
        scannerView.startCamera();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // An empty field saves nothing, so a restore leaves the field as the layout creates it.
        if (inputText.getText().length() > 0) {
            savedInstanceState.putString(textValueKey, inputText.getText().toString());
        }
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void handleResult(Result rawResult) {
        // A new scan overwrites whatever was typed or scanned before.
        inputText.setText(rawResult.toString());
        // Delay restarting the camera
        Handler handler = new Handler();
        // After 2000 ms the preview resumes with this activity again as the result handler.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                scannerView.resumeCameraPreview(ZxingQrScanActivity.this);
            }
        }, 2000);
    }

    private class SubmitClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            String qrCode = inputText.getText().toString();
            // With an empty field the click does nothing and the activity stays open.
            if (!qrCode.isEmpty()) {
                Intent data = new Intent();
                data.putExtra("qr_code", qrCode);
                setResult(Activity.RESULT_OK, data);
                finish();
            }
        }
    }
}
