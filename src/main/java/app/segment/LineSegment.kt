/*
 * Holds a segment's end coordinates as four immutable doubles, in a class left open for
 * subclassing.
 */
package app.segment

open class LineSegment(val x1: Double, val y1: Double, val x2: Double, val y2: Double)
