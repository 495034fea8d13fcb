/*
 * Maps points and rectangles both ways between picture and view coordinates, and the inverse
 * methods divide by scale.
 */
package app.geometry

import android.graphics.PointF
import android.graphics.Rect
import android.view.View
import java.io.Serializable
import kotlin.math.roundToInt

/**
 * Maps picture pixels to the pixels of the view that shows them, for one zoom and pan:
 * view = picture * scale + translate.
 */
class Converter(val scale: Float, private val translateX: Float, private val translateY: Float) : Serializable {
    fun sourceToViewX(x: Float) = x * scale + translateX
    fun sourceToViewY(y: Float) = y * scale + translateY
    fun viewToSourceX(x: Float) = (x - translateX) / scale
    fun viewToSourceY(y: Float) = (y - translateY) / scale

    /**
     * Each edge is mapped and rounded on its own, so the result's width can differ by one from the
     * scaled width.
     */
    fun sourceToViewCoord(r: Rect) = Rect(
        sourceToViewX(r.left.toFloat()).roundToInt(), sourceToViewY(r.top.toFloat()).roundToInt(),
        sourceToViewX(r.right.toFloat()).roundToInt(), sourceToViewY(r.bottom.toFloat()).roundToInt()
    )

    /** The picture point in the middle of the view. */
    fun centerIn(view: View) = PointF(viewToSourceX(view.width / 2f), viewToSourceY(view.height / 2f))

    /**
     * fromCenter solves the formula for translate. A view 1000 px wide with scale 2 and center.x
     * 300 gives translateX 500 - 600 = -100, and 300 then maps to 500, the middle. fromCenter and
     * centerIn both read the view's size, so they need a laid-out view.
     */
    companion object {
        /** The converter of a view that shows the picture point center in its middle at this scale. */
        @JvmStatic
        fun fromCenter(scale: Float, center: PointF, view: View) =
            Converter(scale, view.width / 2f - center.x * scale, view.height / 2f - center.y * scale)
    }
}
