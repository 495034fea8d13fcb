/*
 * Gives each overlay fragment a plain full-size View whose drawing and touches are handed to the
 * subclass's draw and touch along with the current Converter of the ScaleTracking listener. The
 * fragment registers with that listener so each converter change invalidates the overlay, and
 * setRetainInstance keeps its fields across a configuration change.
 */
package diameter;

import android.graphics.Canvas;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import app.geometry.Converter;
import callbacks.ScaleTracking;

/**
 * Base of the fragments that draw over a zoomable picture (the logs, the pile perimeter): a view
 * over the whole container, redrawn at each zoom or pan of the screen it is given. The fragment
 * is kept across a rotation, so what it holds stays.
 */
public abstract class LogFilterBase extends Fragment implements ScaleTracking.MeasureChangeListener {
    public enum TargetMode {
        HIDDEN,
        MANUAL_MOVE_TARGETS
    }

    protected ScaleTracking listener;
    private View overlay;

    public void setListener(ScaleTracking listener) {
        // Unregisters from the previous tracker first, so only the current one triggers redraws of
        // this fragment.
        if (this.listener != null) this.listener.removeListener(this);
        this.listener = listener;
        listener.addListener(this);
        redraw();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        overlay = new View(inflater.getContext()) {
            @Override
            protected void onDraw(Canvas canvas) {
                // With no listener yet, nothing is drawn and touches fall through, since there is
                // no converter to map coordinates.
                if (listener != null) LogFilterBase.this.draw(canvas, listener.getConverter());
            }

            @Override
            public boolean onTouchEvent(MotionEvent event) {
                return listener != null && touch(event, listener.getConverter());
            }
        };
        return overlay;
    }

    @Override
    public void onConverterChanged(Converter oldConverter, Converter newConverter) {
        redraw();
    }

    protected void redraw() {
        // Does nothing before onCreateView has built the overlay.
        if (overlay != null) overlay.invalidate();
    }

    protected abstract void draw(Canvas canvas, Converter converter);

    /** Whether the overlay takes this touch; the ones it leaves go to the views under it. */
    protected boolean touch(MotionEvent event, Converter converter) {
        return false;
    }
}
