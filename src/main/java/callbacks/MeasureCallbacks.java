/*
 * Adds to ScaleTracking the rotation, a scale setter, an animated zoom and the picture's bounds in
 * two coordinate spaces, so overlays reach the measuring screen through one reference.
 */
package callbacks;

import android.graphics.PointF;
import android.graphics.Rect;

/**
 * The measuring screen as its overlays see it.
 */
public interface MeasureCallbacks extends ScaleTracking {
    void onCallbackEmpty(ChangeCallback callback);

    float getRotation();

    void unsupportedJ();

    void unsupportedD();

    /** The picture's bounds in picture pixels. */
    Rect getImageSize();

    /** The picture's bounds in view pixels. */
    Rect getConvertedImageRect();

    void animateZoom(PointF center, float toImageScale, boolean interruptible);

    Double unsupportedX();

    void setScale(float zoom, float rotation);

    /**
     * Declares no methods and serves only as the type that onCallbackEmpty takes.
     */
    interface ChangeCallback {
    }
}
