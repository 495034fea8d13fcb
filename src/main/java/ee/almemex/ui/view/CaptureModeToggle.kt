/*
 * Two text options in a horizontal row report clicks to one listener, and the selected mode shows
 * at full opacity while the other is dimmed to half.
 */
package ee.almemex.ui.view

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import ee.almemex.counter.R

/**
 * The choice between a single picture and a panorama. A click only reports the choice; the
 * select calls mark the mode in use.
 */
class CaptureModeToggle(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    interface OnModeClickListener {
        fun onSingleClick(view: CaptureModeToggle)
        fun onPanoClick(view: CaptureModeToggle)
    }

    private var listener: OnModeClickListener? = null
    /**
     * Options are added in declaration order, single first; each click lambda reads listener at
     * click time, so a listener set later still gets clicks, and a click before then does nothing.
     */
    private val single = option(R.string.capture_mode_single) { listener?.onSingleClick(this) }
    private val pano = option(R.string.capture_mode_pano) { listener?.onPanoClick(this) }

    private fun option(text: Int, onClick: () -> Unit) = TextView(context).also {
        it.setText(text)
        it.setTextColor(Color.WHITE)
        it.setPadding(24, 16, 24, 16)
        it.setOnClickListener { onClick() }
        addView(it)
    }

    fun setOnModeClickListener(listener: OnModeClickListener) {
        this.listener = listener
    }

    fun selectSingle() = select(single, pano)

    fun selectPano() = select(pano, single)

    /**
     * Changes only alpha and never calls the listener.
     */
    private fun select(on: TextView, off: TextView) {
        on.alpha = 1f
        off.alpha = 0.5f
    }
}
