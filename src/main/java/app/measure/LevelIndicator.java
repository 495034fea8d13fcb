/*
 * Draws a green outline that follows a detected target, placed in a slot to one side of it, and
 * hides the outline while the target is centred in automatic mode. Callers pass each detection
 * result to update, which works out a pixel offset and either eases or jumps toward it. It then
 * hands the offset as fractions of width and height to the inner view, which draws only while the
 * shared active flag is set. Timing relies on wall-clock milliseconds between update calls.
 */
package app.measure;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

public class LevelIndicator {


    private int width;
    private int height;

    private final IndicatorView indicatorView;

    private boolean active = false;

    private long lastIdleTime;
    private long lastActiveTime;
    private long lastUpdateTime;

    private final float widthRatio = 0.6f;

    private int direction = 0; // 0 - auto, +, -
    /**
     * Horizontal distance of the slot from the target: width times heightRatio, truncated; a width
     * of 1000 gives 399.
     */
    private final int slotSize;

    private int offsetX, offsetY;

    private final float heightRatio = 0.39999998f;

    public LevelIndicator(Context context, int width, int height) {
        super();
        this.width = width;
        this.height = height;
        this.slotSize = (int)(width*heightRatio);
        this.indicatorView = new IndicatorView(context);
    }

    public int getDirection() {
        return direction;
    }
    public View getView() {
        return indicatorView;
    }

    public void hide() {
        indicatorView.setVisibility(View.INVISIBLE);
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }

    public void show() {
        indicatorView.setVisibility(View.VISIBLE);
    }

    public void update(boolean targetDetected, int targetOffsetX, int targetOffsetY) {
        long now = System.currentTimeMillis();
        boolean calculate = false;
        if(targetDetected) {
            // Centred means within 6% of the width; with width 1000 an offset of 50 counts, 60
            // does not.
            boolean centered = Math.abs(targetOffsetX) < 0.06*width;
            boolean autoDirection = direction == 0;

            // Only auto mode hides the outline for a centred target; a fixed direction keeps it
            // shown and recalculated.
            active = !(autoDirection && centered);
            calculate = !(autoDirection && centered);
        } else {
            // With no target, the outline stays active only until 500 ms have passed since the
            // last detection.
            active &= now - lastActiveTime <= 500;
        }

        if(calculate) {
            // Auto mode puts the slot on the side given by the sign of the target offset, with
            // zero treated as negative; any direction other than -1 uses the positive side.
            int tmpDirection = direction != 0 ? direction : signOf(targetOffsetX);
            int sign = (tmpDirection == -1 ? -1 : 1);
            // With width 1000, auto mode and targetOffsetX 100, the sign is 1 and targetX is 399 -
            // 100 = 299.
            int targetX = sign * slotSize - targetOffsetX;
            int targetY = targetOffsetY;

            int deltaX = targetX-offsetX;
            // Close means within 7% of width horizontally and 15% of height vertically.
            boolean approachingTarget = Math.abs(deltaX) / (double) width <= 0.07 && Math.abs(targetY - offsetY) / (double) height <= 0.15;

            if(approachingTarget) {
                // Close moves are blended by the time since the previous detection, reaching the
                // full target at 300 ms; a 150 ms gap moves halfway.
                double coef = Math.min(1, (now - lastActiveTime) / 300.0);
                offsetX = (int) (targetX * coef + offsetX * (1-coef));
                offsetY = (int) (targetY * coef + offsetY * (1-coef));
            } else {
                // Far moves jump straight to the target with no easing.
                offsetX = targetX;
                offsetY = targetY;
                lastUpdateTime = now;
            }

            indicatorView.setTarget(offsetX / (double) width, offsetY / (double) height);
        } else {

            indicatorView.invalidate();
        }
        if(targetDetected) lastActiveTime = now;

        if(!active) {
            lastIdleTime = now;
        }
    }
    private int signOf(int value) {
        return value > 0 ? 1 : -1;
    }

    private class IndicatorView extends View {

        private double targetX, targetY;
        private boolean styled = false;
        private final float scaleFactor = 0.9f;

        private Paint paint = new Paint();



        public IndicatorView(Context context) {
            super(context);
            paint.setColor(Color.GREEN);
            paint.setStyle(Paint.Style.STROKE);
            paint.setAntiAlias(true);
        }

        public void setTarget(double targetX, double targetY) {
            this.targetX = targetX;
            this.targetY = targetY;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if(!active) return;

            if(!styled) {
                // The stroke is 1% of the outer indicator width, at least 10, and is set once on
                // first draw.
                paint.setStrokeWidth(Math.max(10, width / 100));
                styled = true;
            }

            // Target fractions scale to this view's own size, and the rectangle is 90% of the
            // view's width and height.
            float left = (float)(getWidth()*targetX);
            float top = (float)(getHeight()*targetY);
            float w = getWidth()*scaleFactor;
            float h = getHeight()*scaleFactor;
            canvas.drawRect(left, top, left+w, top+h, paint);
        }
    }
}
