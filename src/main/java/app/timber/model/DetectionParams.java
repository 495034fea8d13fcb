/*
 * Groups three immutable doubles, fixed by the constructor, so the detector's radius and two scan
 * values travel as one argument.
 */
package app.timber.model;

/**
 * How the log detector looks for one log around a point: the radius it scans and its two scan
 * parameters, as JniLogDetection.detectLogAt takes them.
 */
public class DetectionParams {
    public final double scanRadius;
    public final double scanTheta;
    public final double scanPsi;

    public DetectionParams(double scanRadius, double scanTheta, double scanPsi) {
        this.scanRadius = scanRadius;
        this.scanTheta = scanTheta;
        this.scanPsi = scanPsi;
    }
}
