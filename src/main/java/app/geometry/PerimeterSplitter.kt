/*
 * Splits samples by whether their point lies inside the polygon given by perimeter. It uses
 * pointPolygonTest without distance, so each test yields a sign.
 */
@file:JvmName("PerimeterSplitter")

package app.geometry

import app.contour.PolygonContour
import app.timber.model.Sample
import org.opencv.core.Point
import org.opencv.imgproc.Imgproc

fun splitByPerimeter(detections: List<Sample>, perimeter: List<Point>): SplitDetections {
    val outlineContour = PolygonContour()
    outlineContour.setPoints(perimeter)
    val inside = mutableListOf<Sample>()
    val outside = mutableListOf<Sample>()
    for (sample in detections) {
        val dist = Imgproc.pointPolygonTest(outlineContour, Point(sample.pointX.toDouble(), sample.pointY.toDouble()), false)
        // A result of 0 means the point lies on the edge, and it is counted as inside.
        if (dist >= 0) {
            inside.add(sample)
        } else {
            outside.add(sample)
        }
    }

    return SplitDetections(inside, outside)
}
