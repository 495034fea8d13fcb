/*
 * Runs native log detection on one image on a background thread and keeps its result for later
 * reading. A static map keyed by detection id hands every caller the same detector until cancel
 * removes it. The expected order is setImageSize and setImage, then start, then polling
 * getProgress and isFinished, then getLogs; detectCircle works on whatever image is passed to it
 * and does not need the run.
 */
package detection;

import org.opencv.core.Mat;
import org.opencv.core.Size;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.timber.model.DetectionParams;
import app.timber.model.Sample;
import ee.almemex.jni.JniLogDetection;
import ee.almemex.models.Circle;

/**
 * Detects the logs of one picture in the background. Detectors are kept by id, so the measuring
 * screen, the settings screen it opens and a recreated measuring screen all reach the same run.
 */
public class LogDetector {
    /**
     * Guarded by the LogDetector class lock: forDetectionId takes it as a static synchronized
     * method and cancel takes it explicitly.
     */
    private static final Map<Long, LogDetector> detectors = new HashMap<>();

    private final long id;
    private final JniLogDetection jni = new JniLogDetection();
    private Mat image;
    private volatile boolean started;
    private volatile boolean finished;
    /**
     * Empty until the run ends, so getLogs gives no logs before then; finished is written after
     * circles and both are volatile, so a thread that reads finished as true also sees the new
     * list.
     */
    private volatile List<Circle> circles = new ArrayList<>();

    private LogDetector(long id) {
        this.id = id;
    }

    /** The detector kept under this id, made on first use. */
    public static synchronized LogDetector forDetectionId(long id) {
        LogDetector detector = detectors.get(id);
        if (detector == null) {
            detector = new LogDetector(id);
            detectors.put(id, detector);
        }
        return detector;
    }

    /** Sets up the native image buffer; false when it can't be had (no memory). */
    public boolean setImageSize(Size size) {
        // Width and height are truncated to whole pixels, so 1920.7 by 1080.2 asks for 1920 by
        // 1080.
        return jni.setLogImageBuffer((int) size.width, (int) size.height);
    }

    public void setImage(Mat image) {
        this.image = image;
    }

    /** True once an image was given, so a recreated screen need not give it again. */
    public boolean hasSavedState() {
        return image != null;
    }

    public boolean isStarted() {
        return started;
    }

    public boolean isFinished() {
        return finished;
    }

    /** Runs the detection on its own thread; later calls do nothing. */
    public synchronized void start() {
        // Checked and set under the instance lock, so two callers never start two threads; image
        // must be set before this, since the thread reads its native address.
        if (started) return;
        started = true;
        new Thread(() -> {
            ArrayList<Circle> found = new ArrayList<>();
            jni.detectLogs(1, image.getNativeObjAddr(), found);
            // The raw circles are refined against the same image, and the refined list replaces
            // circles in one assignment.
            circles = jni.postRefineIncircle(image.getNativeObjAddr(), found);
            finished = true;
        }, "LogDetection").start();
    }

    /** Progress in percent; suspend pauses the detection while the screen is busy loading. */
    public int getProgress(boolean suspend) {
        return jni.getLogProgressAndSetSuspended(suspend, false);
    }

    public void cancel() {
        // Stops the native run and frees its logs, then drops the detector from the map so the
        // next forDetectionId with this id makes a new one.
        jni.cancelLogDetect();
        jni.cleanLogs();
        synchronized (LogDetector.class) {
            detectors.remove(id);
        }
    }

    public List<Sample> getLogs() {
        List<Sample> logs = new ArrayList<>();
        for (Circle circle : circles) {
            logs.add(toSample(circle));
        }
        return logs;
    }

    /** One log at (x, y) of the image, looked for as params say. */
    public Circle detectCircle(Mat image, int x, int y, DetectionParams params) {
        return jni.detectLogAt(image.getNativeObjAddr(), x, y,
                params.scanRadius, params.scanTheta, params.scanPsi);
    }

    /** A log as the overlay keeps it: its centre as the point, its radius as the weight. */
    public static Sample toSample(Circle circle) {
        Sample sample = new Sample();
        sample.setPointX((float) circle.x);
        sample.setPointY((float) circle.y);
        sample.setWeight(circle.radius);
        return sample;
    }
}
