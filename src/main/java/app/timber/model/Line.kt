package app.timber.model

import app.segment.LineSegment
import org.opencv.core.Point

/**
 * A segment given by its two end points.
 */
class Line(val start: Point, val end: Point) : LineSegment(start.x, start.y, end.x, end.y)
