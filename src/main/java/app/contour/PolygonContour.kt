/*
 * Holds an outline as an OpenCV float point matrix, and setPoints replaces its contents with the
 * given list.
 */
package app.contour

import org.opencv.core.MatOfPoint2f
import org.opencv.core.Point

/**
 * A closed outline as OpenCV's point list, for Imgproc.pointPolygonTest.
 */
class PolygonContour : MatOfPoint2f() {
    fun setPoints(points: List<Point>) = fromList(points)
}
