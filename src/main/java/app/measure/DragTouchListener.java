/*
 * Drags a view by moving it with setX/setY as touch moves arrive. Movement is limited to the axis
 * chosen at construction and to a container rectangle that the subclass supplies through
 * getBounds, adjusted by the fixed insets given at construction. Subclasses receive start,
 * per-step movement and end callbacks. The raw screen reference point is reset after each applied
 * step, so each step moves by the finger's travel since the last one.
 */
package app.measure;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;


public abstract class DragTouchListener implements View.OnTouchListener {

    public enum Axis {X,Y,XY}

    private boolean movableX;
    private boolean movableY;

    private float downRawX;
    private float downRawY;

    private Axis axis;
    private Rect bounds;

    /**
     * One inset value applies to all four sides.
     */
    public DragTouchListener(Axis axis, int bounds) {
        this(axis, new Rect(bounds, bounds, bounds, bounds));
    }

    public DragTouchListener(Axis axis, Rect bounds) {
        this.axis = axis;
        this.bounds = bounds;
        if(axis == Axis.X || axis == Axis.XY) movableX = true;
        if(axis == Axis.Y || axis == Axis.XY) movableY = true;
    }

    abstract public Rect getBounds();
    abstract public void onDragStart(View view, MotionEvent event);
    abstract public void onDragMove(View view, MotionEvent event, float dx, float dy);
    abstract public void onDragEnd(View view, MotionEvent event);


    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch(event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downRawX = event.getRawX();
                downRawY = event.getRawY();
                onDragStart(view, event);

                break;
            case MotionEvent.ACTION_MOVE:

                Rect containerBounds = getBounds();
                float newX, newY;
                float oldX, oldY;
                oldX = view.getX();
                oldY = view.getY();


                if(movableX) {
                    float dx = movableX ? event.getRawX() - downRawX : 0;
                    // The limits passed to MathUtils.clamp are containerBounds.left - bounds.left
                    // and containerBounds.right - bounds.right; with a container from 0 to 1000
                    // and insets of 20 they are -20 and 980.
                    newX = MathUtils.clamp(containerBounds.left - bounds.left, oldX + dx, containerBounds.right - bounds.right);
                } else newX=oldX;

                if(movableY) {
                    float dy = movableY ? event.getRawY() - downRawY : 0;
                    newY = MathUtils.clamp(containerBounds.top - bounds.top, oldY + dy, containerBounds.bottom - bounds.bottom);
                } else newY=oldY;

                float deltaX = newX-oldX;
                float deltaY = newY-oldY;
                // Steps under 0.1 px on both axes are ignored and do not move the reference point,
                // so small motions add up until they pass that threshold.
                boolean changed = (Math.abs(deltaX) > 0.1f || Math.abs(deltaY) > 0.1f);
                if(changed) {
                    view.setX(newX);
                    view.setY(newY);
                    onDragMove(view, event, deltaX, deltaY);
                    downRawX = event.getRawX();
                    downRawY = event.getRawY();
                }

                break;
            case MotionEvent.ACTION_UP:
                onDragEnd(view, event);
        }

        // Consuming every event, ACTION_DOWN included, keeps the rest of the gesture coming to
        // this listener.
        return true;
    }
}
