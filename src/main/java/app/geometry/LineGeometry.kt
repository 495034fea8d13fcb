/*
 * Line geometry built on 2D cross products. segmentsIntersect treats ua/u and ub/u as positions
 * along the first and second segment and accepts the pair only when both lie in [0,1]. It handles
 * near-parallel pairs with a collinearity check plus range overlap. intersectionPoint treats its
 * inputs as infinite lines and returns null when they are parallel.
 */
package app.geometry

import app.segment.LineSegment
import app.timber.model.Line
import org.opencv.core.Point
import kotlin.math.abs

/**
 * Checks if two line segments line1(x1, y1, x2, y2) and line2(x3, y3, x4, y4) intersect.
 */
fun segmentsIntersect(x1: Double, y1: Double, x2: Double, y2: Double, x3: Double, y3: Double, x4: Double, y4: Double): Boolean {
    // A zero-length segment never counts as intersecting, even when it lies on the other segment.
    if (x1 == x2 && y1 == y2) {
        return false
    }
    if (x3 == x4 && y3 == y4) {
        return false
    }

    val x13 = x1 - x3
    val y13 = y1 - y3
    val x43 = x4 - x3
    val y43 = y4 - y3
    val x21 = x2 - x1
    val y21 = y2 - y1

    // Example: (0,0)-(2,2) against (0,2)-(2,0) gives ua = ub = -4 and u = -8, so ua/u = 0.5, which
    // is the point (1,1).
    var ua = x43 * y13 - y43 * x13

    val ub = x21 * y13 - y21 * x13
    val u = y43 * x21 - x43 * y21
    // Checks 0 ≤ ua/u ≤ 1 without dividing. When u is negative, the inequalities flip.
    if (u > 0) {
        if (ua < 0 || ua > u) {
            return false
        }
        if (ub < 0 || ub > u) {
            return false
        }
    } else if (u < 0) {
        if (ua > 0 || ua < u) {
            return false
        }
        if (ub > 0 || ub < u) {
            return false
        }
    }

    // ua becomes twice the signed area of triangle p1,p2,p3. Zero means collinear, and then the x
    // and y ranges must overlap.
    if (abs(u) < 1e-8) {
        ua = (y2 - y3) * x1 + (y3 - y1) * x2 + (y1 - y2) * x3
        return (abs(ua) < 1e-8)
                && ((x1 >= x3 && x1 <= x4) || (x1 <= x3 && x1 >= x4) || (x2 >= x3 && x2 <= x4) || (x2 <= x3 && x2 >= x4) ||
                (x3 >= x1 && x3 <= x2) || (x3 <= x1 && x3 >= x2)) && ((y1 >= y3 && y1 <= y4) || (y1 <= y3 && y1 >= y4) ||
                (y2 >= y3 && y2 <= y4) || (y2 <= y3 && y2 >= y4) || (y3 >= y1 && y3 <= y2) || (y3 <= y1 && y3 >= y2))
    }

    return true
}

fun segmentsIntersect(line1: Line, line2: Line) = segmentsIntersect(
    line1.x1, line1.y1, line1.x2, line1.y2,
    line2.x1, line2.y1, line2.x2, line2.y2
)

fun segmentsIntersect(line1: LineSegment, line2: LineSegment) = segmentsIntersect(
    line1.x1, line1.y1, line1.x2, line1.y2,
    line2.x1, line2.y1, line2.x2, line2.y2
)

fun intersectionPoint(line1: Line, line2: Line) = intersectionPoint(
    line1.start, line1.end,
    line2.start, line2.end
)

fun intersectionPoint(point1: Point, point2: Point, point3: Point, point4: Point): Point? {
    val x1 = point1.x
    val y1 = point1.y
    val x2 = point2.x
    val y2 = point2.y

    val x3 = point3.x
    val y3 = point3.y
    val x4 = point4.x
    val y4 = point4.y

    val a = cross(x1, y1, x2, y2)
    val b = cross(x3, y3, x4, y4)

    val x1_x2 = x1 - x2
    val x3_x4 = x3 - x4
    val y1_y2 = y1 - y2
    val y3_y4 = y3 - y4
    val divisor = cross(x1_x2, y1_y2, x3_x4, y3_y4)
    // A divisor of zero means the lines are parallel or the same line.
    if (abs(divisor) < 1e-8) {
        return null  //lines are parallel
    }
    // For (0,0)-(2,2) and (0,2)-(2,0): a=0, b=-4, divisor=-8, so x=-8/-8=1 and y=1.
    val x = cross(a, x1_x2, b, x3_x4) / divisor
    val y = cross(a, y1_y2, b, y3_y4) / divisor
    return Point(x, y)
}

/**
 * This is the 2D determinant of the rows (u,v) and (x,y).
 */
fun cross(u: Double, v: Double, x: Double, y: Double) = u * y - v * x
