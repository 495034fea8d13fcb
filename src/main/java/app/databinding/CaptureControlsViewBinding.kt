/*
 * Looks up each capture control once, when the binding is built, so later code reads fields
 * instead of searching the view tree. Only inflate creates a binding, from capture_controls_view.
 */
package app.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import ee.almemex.counter.R

/** The views of capture_controls_view that CaptureControlsView uses. */
class CaptureControlsViewBinding private constructor(val root: View) {
    /**
     * Each id must exist in the layout with a fitting type. A missing one fails the non-null field
     * with a NullPointerException at construction, and a wrong type fails with a
     * ClassCastException.
     */
    val flashButton: View = root.findViewById(R.id.flashButton)
    val gridButton: View = root.findViewById(R.id.gridButton)
    val modeButton: View = root.findViewById(R.id.modeButton)
    val labelButton: View = root.findViewById(R.id.labelButton)
    val labelText: TextView = root.findViewById(R.id.labelText)
    val timerButton: View = root.findViewById(R.id.timerButton)
    val shareButton: View = root.findViewById(R.id.shareButton)
    val menuButton: View = root.findViewById(R.id.menuButton)
    val verbText: TextView = root.findViewById(R.id.verbText)
    val countLayout: View = root.findViewById(R.id.countLayout)
    val countText: TextView = root.findViewById(R.id.countText)

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            CaptureControlsViewBinding(inflater.inflate(R.layout.capture_controls_view, parent, attachToParent))
    }
}
