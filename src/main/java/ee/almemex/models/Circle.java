/*
 * Immutable centre and radius of one detected log end in image pixels, made by the native detector
 * and turned into overlay samples.
 */
package ee.almemex.models;

/**
 * A log end as the log detector hands it back: centre and radius in image pixels. The native
 * library builds it through this constructor.
 */
public class Circle {
    public final double x;
    public final double y;
    public final double radius;

    public Circle(double x, double y, double radius) {
        this.x = x;
        this.y = y;
        this.radius = radius;
    }
}
