/*
 * Holds a QR code string and its float size, exposed through getters only.
 */
package ee.almemex.models;

public class QrDetection {

    private float qrSize;

    private String qrCode;

    public String getQrCode() {
        return qrCode;
    }

    public float getQrSize() {
        return qrSize;
    }
}
