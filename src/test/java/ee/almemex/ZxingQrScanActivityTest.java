/*
 * Checks that ZxingQrScanActivity returns a scanned QR code. The test takes the QrScannerView
 * inside the activity's scanner container and feeds it a synthetic camera preview frame that
 * encodes "PILE-42". It then idles the main looper and presses submit, expecting the activity to
 * finish with the text in the "qr_code" extra.
 */
package ee.almemex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Looper;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import ee.almemex.counter.R;
import scanner.QrScannerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZxingQrScanActivityTest {

    @Test
    public void aScannedCodeIsReturnedAsQrCode() throws Exception {
        ZxingQrScanActivity activity = Robolectric.buildActivity(ZxingQrScanActivity.class).setup().get();
        QrScannerView scanner = (QrScannerView) ((ViewGroup) activity.findViewById(R.id.scannerContainer)).getChildAt(0);
        // The camera hands the scanner a preview frame showing a QR code.
        Camera camera = Camera.open();
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The code is drawn at the preview's full size, so every module falls onto frame pixels.
        BitMatrix qr = new QRCodeWriter().encode("PILE-42", BarcodeFormat.QR_CODE, size.width, size.height);
        // The buffer has the NV21 size of width*height luminance bytes plus half that again for
        // colour, so a 640×480 preview would give 460800 bytes; only the luminance plane is
        // filled, black for set modules and white elsewhere.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) frame[y * size.width + x] = (byte) (qr.get(x, y) ? 0 : 255);
        }
        scanner.onPreviewFrame(frame, camera);
        // The decoded result reaches the activity through the main looper, so it must be idled
        // before submit is pressed.
        shadowOf(Looper.getMainLooper()).idle();

        activity.findViewById(R.id.submitButton).performClick();
        assertTrue(activity.isFinishing());
        assertEquals("PILE-42", shadowOf(activity).getResultIntent().getStringExtra("qr_code"));
    }
}
