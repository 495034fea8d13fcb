/*
 * Keeps the pile's logs as samples in picture pixels, draws them over the zoomable picture and
 * edits them by tap. Each Sample holds a log's centre as its point and its radius as its weight,
 * the form LogDetector.toSample builds; getLogDetections and toSamples convert to and from stored
 * detections. Taps reach onTap through the gesture detector that getTouchListener feeds, and onTap
 * maps view to picture coordinates with the listener's Converter, then selects, removes or adds a
 * log, each change followed by redraw.
 */
package diameter;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import app.geometry.Converter;
import app.timber.model.DetectionParams;
import app.timber.model.Sample;
import detection.LogDetector;
import ee.almemex.models.Circle;
import ee.almemex.models.LogDetection;

/**
 * The logs of a pile drawn as circles over its picture. While logs are edited, a tap on the
 * picture adds the log the detector finds there, a tap on a log selects it and a tap on a
 * selected log removes it. A selected log shows its diameter in pixels.
 */
public class DiameterFragment extends LogFilterBase {
    public enum CalcMode {
        DO_NOT_CALC
    }

    public enum RealDiameterHandling {
        WHEN_SELECTED
    }

    public enum ViewMode {
        HIDDEN,
        VIEW,
        EDIT_LOGS
    }

    public enum DefaultMode {
        DEFAULT
    }

    /** The measuring screen, which finds a log at a picture point. */
    public interface DiameterFragmentListener {
        Circle createCircle(PointF point, DetectionParams params);
    }

    /**
     * Replaced by a copy in setLogs, so later changes to the caller's list do not reach the
     * overlay; getLogPoints returns this list itself.
     */
    private List<Sample> logs = new ArrayList<>();
    private ViewMode viewMode = ViewMode.VIEW;
    private boolean editable;
    private boolean diameterVisible;
    private GestureDetector taps;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        paint.setStrokeWidth(3);
        paint.setTextSize(30);
        // Single taps are reported only once the detector is sure no double tap follows, so a
        // double tap neither adds nor selects a log.
        taps = new GestureDetector(requireContext().getApplicationContext(),
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onSingleTapConfirmed(MotionEvent e) {
                        onTap(e.getX(), e.getY());
                        return true;
                    }
                });
    }

    /** Taps on the picture, given by the screen while logs are edited; the picture still pans. */
    public View.OnTouchListener getTouchListener() {
        return (view, event) -> {
            // Returning false leaves the event to the picture view, so panning and zooming go on
            // while taps are still seen.
            taps.onTouchEvent(event);
            return false;
        };
    }

    public void setLogs(List<Sample> logs) {
        this.logs = new ArrayList<>(logs);
        redraw();
    }

    public List<Sample> getLogPoints() {
        return logs;
    }

    public int getLogCount() {
        return logs.size();
    }

    public void setViewMode(ViewMode viewMode) {
        this.viewMode = viewMode;
        redraw();
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public void setDiameterVisible(boolean visible) {
        diameterVisible = visible;
        redraw();
    }

    /** Diameters are only ever shown in pixels. */
    public void setCalcMode(CalcMode calcMode) {
    }

    /** Taps always work as told above. */
    public void setDefaultMode(DefaultMode defaultMode) {
    }

    public void clearSelection() {
        for (Sample log : logs) log.setSelected(false);
        redraw();
    }

    /**
     * The corners of the box around the selected logs, or around all logs when none is selected,
     * in picture pixels; none when there is no log.
     */
    public List<PointF> getSelectedPoints() {
        List<Sample> chosen = new ArrayList<>();
        for (Sample log : logs) if (log.isSelected()) chosen.add(log);
        // With nothing selected the box is built around every log.
        if (chosen.isEmpty()) chosen = logs;
        List<PointF> corners = new ArrayList<>();
        if (chosen.isEmpty()) return corners;
        RectF box = null;
        for (Sample log : chosen) {
            float r = (float) log.getWeight();
            // Each log adds a square of side twice its radius; one log at (100, 50) with radius 10
            // gives the box from (90, 40) to (110, 60), returned top-left, top-right,
            // bottom-right, bottom-left.
            RectF around = new RectF(log.getPointX() - r, log.getPointY() - r, log.getPointX() + r, log.getPointY() + r);
            if (box == null) box = around;
            else box.union(around);
        }
        corners.add(new PointF(box.left, box.top));
        corners.add(new PointF(box.right, box.top));
        corners.add(new PointF(box.right, box.bottom));
        corners.add(new PointF(box.left, box.bottom));
        return corners;
    }

    public List<LogDetection> getLogDetections() {
        List<LogDetection> detections = new ArrayList<>();
        for (Sample log : logs) {
            LogDetection d = new LogDetection();
            // The centre is rounded to whole pixels, so 10.5 becomes 11, while the radius keeps
            // its fraction.
            d.setX(Math.round(log.getPointX()));
            d.setY(Math.round(log.getPointY()));
            d.setPxRadius(log.getWeight());
            detections.add(d);
        }
        return detections;
    }

    /** Stored logs as this overlay holds them: the centre as the point, the radius as the weight. */
    public static List<Sample> toSamples(List<LogDetection> detections) {
        List<Sample> samples = new ArrayList<>();
        for (LogDetection d : detections) {
            samples.add(LogDetector.toSample(new Circle(d.getX(), d.getY(), d.getPxRadius())));
        }
        return samples;
    }

    @Override
    protected void draw(Canvas canvas, Converter c) {
        if (viewMode == ViewMode.HIDDEN) return;
        // Diameter labels need both setDiameterVisible(true) and WHEN_SELECTED under
        // real_diameter_handling in the arguments, and even then appear only on selected logs.
        boolean diameters = diameterVisible && getArguments() != null
                && getArguments().getSerializable("real_diameter_handling") == RealDiameterHandling.WHEN_SELECTED;
        for (Sample log : logs) {
            float x = c.sourceToViewX(log.getPointX());
            float y = c.sourceToViewY(log.getPointY());
            paint.setColor(log.isSelected() ? Color.YELLOW : Color.GREEN);
            paint.setStyle(Paint.Style.STROKE);
            // The radius is in picture pixels and is multiplied by the converter's scale to get
            // view pixels.
            canvas.drawCircle(x, y, (float) log.getWeight() * c.getScale(), paint);
            if (diameters && log.isSelected()) {
                paint.setStyle(Paint.Style.FILL);
                // The label is the rounded picture diameter: a radius of 12.4 shows 25 px.
                canvas.drawText(Math.round(2 * log.getWeight()) + " px", x, y, paint);
            }
        }
    }

    private void onTap(float viewX, float viewY) {
        // Taps count only in EDIT_LOGS mode on an editable fragment; listener must be set, and
        // must also be a DiameterFragmentListener or the cast below throws.
        if (!editable || viewMode != ViewMode.EDIT_LOGS) return;
        Converter c = listener.getConverter();
        float x = c.viewToSourceX(viewX);
        float y = c.viewToSourceY(viewY);
        for (Sample log : logs) {
            // A tap inside a log's circle, measured in picture pixels, acts on the first such log
            // in the list: a first tap selects it, a second removes it. The removal is followed at
            // once by return, so the loop never steps on after it.
            if (Math.hypot(x - log.getPointX(), y - log.getPointY()) <= log.getWeight()) {
                if (log.isSelected()) logs.remove(log);
                else log.setSelected(true);
                redraw();
                return;
            }
        }
        // A tap on no log asks the listener to find one there with the scan radius worked out
        // below; a null answer adds nothing.
        Circle circle = ((DiameterFragmentListener) listener)
                .createCircle(new PointF(x, y), new DetectionParams(scanRadius(c), 0, 0));
        if (circle != null) {
            logs.add(LogDetector.toSample(circle));
            redraw();
        }
    }

    /** The mean radius of the logs, or a twentieth of the view's width when there is none. */
    private double scanRadius(Converter c) {
        // View pixels are divided by the scale to get picture pixels: a 1080 px wide view at scale
        // 0.5 gives 1080 / 20 / 0.5 = 108.
        if (logs.isEmpty()) return getView().getWidth() / 20f / c.getScale();
        double sum = 0;
        for (Sample log : logs) sum += log.getWeight();
        return sum / logs.size();
    }
}
