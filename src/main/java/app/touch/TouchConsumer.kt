/*
 * Returning true from onTouch marks every event handled for whichever view it is set on.
 */
package app.touch

import android.view.MotionEvent
import android.view.View

/** Takes every touch of its view, so that none reaches the views under or around it. */
class TouchConsumer : View.OnTouchListener {
    override fun onTouch(v: View, event: MotionEvent) = true
}
