package helpers

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.view.View
import android.view.ViewGroup

/**
 * Hints shown on a dimmed layer over root. A hint's text is centred at x, y, given as fractions of
 * root's width and height (a negative x counts from the right edge); a hint with a target gets a
 * line from its text to the target's centre.
 */
class HelpOverlay(context: Context, private val root: ViewGroup) : View(context) {

    private class Hint(val x: Float, val y: Float, val text: String, val target: View?)

    private val hints = ArrayList<Hint>()
    private val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textSize = 18 * resources.displayMetrics.density
        strokeWidth = 2 * resources.displayMetrics.density
    }

    init {
        setBackgroundColor(0xB0000000.toInt())
    }

    fun configure(x: Float, y: Float, text: String) = addHint(x, y, text, null)

    fun addHint(x: Float, y: Float, text: String, target: View?) {
        hints.add(Hint(x, y, text, target))
        invalidate()
    }

    fun show() {
        if (parent == null) root.addView(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    /** Also drops the hints, so the next show starts empty. */
    fun hide() {
        root.removeView(this)
        hints.clear()
    }

    fun isShowing(): Boolean = parent != null

    override fun onDraw(canvas: Canvas) {
        val own = IntArray(2).also { getLocationInWindow(it) }
        val at = IntArray(2)
        for (hint in hints) {
            val x = (if (hint.x < 0) 1 + hint.x else hint.x) * width
            val y = hint.y * height
            hint.target?.let {
                it.getLocationInWindow(at)
                canvas.drawLine(x, y, at[0] - own[0] + it.width / 2f, at[1] - own[1] + it.height / 2f, paint)
            }
            val text = StaticLayout.Builder.obtain(hint.text, 0, hint.text.length, paint, width / 3)
                .setAlignment(Layout.Alignment.ALIGN_CENTER).build()
            canvas.save()
            canvas.translate(x - width / 6f, y - text.height / 2f)
            text.draw(canvas)
            canvas.restore()
        }
    }
}
