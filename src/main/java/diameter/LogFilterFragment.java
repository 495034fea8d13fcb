/*
 * Holds the perimeter as picture points, draws it as a closed cyan line and lets the user drag or
 * add its corner targets. touch maps each event to picture coordinates with the Converter from
 * LogFilterBase, so points stay put on the picture at any zoom, while hit tests on targets use
 * view pixels. hasIntersections checks the closed line for crossing sides.
 */
package diameter;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.view.MotionEvent;

import org.opencv.core.Point;

import java.util.ArrayList;
import java.util.List;

import app.geometry.Converter;
import app.geometry.LineGeometryKt;
import app.timber.model.Line;

/**
 * The pile's perimeter over its picture: a closed line through at most maxPoints points, in
 * picture pixels. With MANUAL_MOVE_TARGETS each point is a target the user drags; when editable,
 * a touch away from the targets adds one there.
 */
public class LogFilterFragment extends LogFilterBase {
    private final List<PointF> points = new ArrayList<>();
    private TargetMode targetMode = TargetMode.HIDDEN;
    private int maxPoints = Integer.MAX_VALUE;
    private boolean showPerimeter;
    private boolean editable;
    private int dragged = -1;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public void setTargetMode(TargetMode targetMode) {
        this.targetMode = targetMode;
        redraw();
    }

    /**
     * Limits only later setPerimeter calls and added points; points already held are not trimmed.
     */
    public void setMaxPoints(int maxPoints) {
        this.maxPoints = maxPoints;
    }

    public void setShowPerimeter(boolean showPerimeter) {
        this.showPerimeter = showPerimeter;
        redraw();
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public void setPerimeter(List<PointF> perimeter) {
        points.clear();
        // Copies at most maxPoints points, so drags never move the caller's PointF objects; ten
        // points with maxPoints 4 keep the first four.
        for (PointF p : perimeter.subList(0, Math.min(perimeter.size(), maxPoints))) {
            points.add(new PointF(p.x, p.y));
        }
        redraw();
    }

    public void clearPerimeter() {
        points.clear();
        redraw();
    }

    public List<Point> getPerimeterPoints() {
        List<Point> perimeter = new ArrayList<>();
        for (PointF p : points) perimeter.add(new Point(p.x, p.y));
        return perimeter;
    }

    /** Whether two sides that don't meet at a point cross each other. */
    public boolean hasIntersections() {
        int n = points.size();
        for (int i = 0; i < n; i++) {
            for (int j = i + 2; j < n; j++) {
                // Side i runs from point i to point i+1, and the last side back to point 0.
                // Neighbours share a point, so j starts at i+2 and the pair of side 0 and the last
                // side is skipped; with 4 points only (0,2) and (1,3) are checked, and 3 or fewer
                // points never report a crossing.
                if ((i > 0 || j < n - 1) && LineGeometryKt.segmentsIntersect(side(i), side(j))) return true;
            }
        }
        return false;
    }

    private Line side(int i) {
        PointF a = points.get(i);
        PointF b = points.get((i + 1) % points.size());
        return new Line(new Point(a.x, a.y), new Point(b.x, b.y));
    }

    @Override
    protected void draw(Canvas canvas, Converter c) {
        boolean targets = targetMode == TargetMode.MANUAL_MOVE_TARGETS;
        if (!targets && !showPerimeter) return;
        paint.setColor(Color.CYAN);
        paint.setStrokeWidth(4);
        paint.setStyle(Paint.Style.STROKE);
        for (int i = 0; i < points.size(); i++) {
            PointF a = points.get(i);
            // The modulo closes the line from the last point back to the first.
            PointF b = points.get((i + 1) % points.size());
            canvas.drawLine(c.sourceToViewX(a.x), c.sourceToViewY(a.y), c.sourceToViewX(b.x), c.sourceToViewY(b.y), paint);
            if (targets) canvas.drawCircle(c.sourceToViewX(a.x), c.sourceToViewY(a.y), targetRadius(), paint);
        }
    }

    @Override
    protected boolean touch(MotionEvent event, Converter c) {
        if (targetMode != TargetMode.MANUAL_MOVE_TARGETS) return false;
        float x = c.viewToSourceX(event.getX());
        float y = c.viewToSourceY(event.getY());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragged = -1;
                for (int i = 0; i < points.size(); i++) {
                    PointF p = points.get(i);
                    // The loop does not stop at a hit, so where targets overlap the last one in
                    // the list is taken.
                    if (Math.hypot(event.getX() - c.sourceToViewX(p.x), event.getY() - c.sourceToViewY(p.y)) <= targetRadius()) {
                        dragged = i;
                    }
                }
                // A touch away from all targets appends a point, which puts it on the closing side
                // between the last and first points, and drags it at once.
                if (dragged < 0 && editable && points.size() < maxPoints) {
                    points.add(new PointF(x, y));
                    dragged = points.size() - 1;
                }
                // Declining ACTION_DOWN means the overlay gets no more events of that gesture;
                // they go to the views beneath.
                return dragged >= 0;
            case MotionEvent.ACTION_MOVE:
                if (dragged >= 0) points.get(dragged).set(x, y);
                redraw();
                return true;
            default:
                // Up, cancel and any other action end the drag.
                dragged = -1;
                return true;
        }
    }

    /** How near a touch must be to take a target, in view pixels. */
    private float targetRadius() {
        // 24 density-independent pixels, so 48 view pixels on a screen of density 2.
        return 24 * getResources().getDisplayMetrics().density;
    }
}
