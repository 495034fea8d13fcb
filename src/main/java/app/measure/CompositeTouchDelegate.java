/*
 * Lets one view carry several TouchDelegate instances by forwarding each touch event to every
 * registered delegate in order.
 */
package app.measure;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CompositeTouchDelegate extends TouchDelegate {

    /**
     * The base class gets an empty rectangle; only the registered delegates decide hits.
     */
    private static final Rect emptyRect = new Rect();
    private final List<TouchDelegate> delegates = new ArrayList<>();

    public CompositeTouchDelegate(View view) {
        super(emptyRect, view);
    }

    public void addDelegate(TouchDelegate delegate) {
        if(delegate != null) {
            delegates.add(delegate);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        float x = event.getX();
        float y = event.getY();

        boolean handled = false;
        for(TouchDelegate delegate : delegates) {
            // A delegate may shift the event into its own view's coordinates, so the original
            // location is restored before every call.
            event.setLocation(x, y);
            // Every delegate is called even after one has handled the event; the result is true if
            // any did.
            if(delegate.onTouchEvent(event) || handled ) {
                handled = true;
            }
        }

        return handled;
    }
}
