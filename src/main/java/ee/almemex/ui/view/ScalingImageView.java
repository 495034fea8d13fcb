/*
 * Extends the subsampling image view so a screen can follow it through plain listeners. The base
 * view's ready and image-loaded callbacks are passed on unchanged. Changes of scale or center are
 * found by comparing each drawn state with the last one reported, which toldScale and toldCenter
 * hold, so a redraw without zoom or pan reports nothing. Either listener may be left null, and its
 * callbacks are then skipped.
 */
package ee.almemex.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.util.AttributeSet;

import com.davemorrissey.labs.subscaleview.ImageViewState;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

/**
 * The zoomable picture of the measuring and pile screens. It tells when its picture is ready and
 * each change of zoom or pan, the first fit of the picture included.
 */
public class ScalingImageView extends SubsamplingScaleImageView {
    public interface OnImageReadyListener {
        void onImageLoaded();

        void onReady();
    }

    public interface OnZoomPanListener {
        void onStateChanged(ImageViewState state);
    }

    private OnImageReadyListener imageReadyListener;
    private OnZoomPanListener zoomPanListener;
    private float toldScale;
    private PointF toldCenter;

    public ScalingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnImageReadyListener(OnImageReadyListener listener) {
        imageReadyListener = listener;
    }

    public void setOnZoomPanListener(OnZoomPanListener listener) {
        zoomPanListener = listener;
    }

    @Override
    protected void onReady() {
        if (imageReadyListener != null) imageReadyListener.onReady();
    }

    @Override
    protected void onImageLoaded() {
        if (imageReadyListener != null) imageReadyListener.onImageLoaded();
    }

    /** A new zoom or pan is told once it is drawn, whatever made it. */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        ImageViewState state = getState();
        // While there is no state or no listener, nothing is remembered, so a listener set later
        // still gets the current state on the next draw.
        if (state == null || zoomPanListener == null) return;
        // The scale is compared exactly, so even a tiny zoom is reported. The first state that
        // gets here always differs, because toldScale starts at 0 and a center never equals the
        // starting null.
        if (state.getScale() != toldScale || !state.getCenter().equals(toldCenter)) {
            toldScale = state.getScale();
            toldCenter = state.getCenter();
            zoomPanListener.onStateChanged(state);
        }
    }
}
