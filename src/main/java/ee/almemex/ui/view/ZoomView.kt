/*
 * A text view that shows a zoom value as a whole number.
 */
package ee.almemex.ui.view

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView

/** Shows the zoom value. */
class ZoomView(context: Context, attrs: AttributeSet?) : TextView(context, attrs) {

    /** Nothing is animated, so immediate changes nothing. */
    fun setZoom(zoom: Double, immediate: Boolean) {
        // Formatting with no decimals rounds the value, so 1.6 shows as "2".
        text = "%.0f".format(zoom)
    }
}
