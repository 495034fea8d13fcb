/*
 * Builds a non-cancelable storage migration dialog from a custom layout that shows the app folder
 * path in one of two modes. In migrating mode the hint and OK button are hidden and a progress bar
 * with a percentage is shown. Callers push counts through updateProgress and reveal OK with
 * showCompleted. In the other mode the hint is shown, the progress views are hidden, and those two
 * methods do nothing.
 */
package app.storage

import android.content.Context
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import app.dialogs.Alert
import app.dialogs.AlertDialogs
import app.measure.DeviceUtils
import app.measure.StoragePaths
import app.measure.ViewUtils
import ee.almemex.counter.R.id as IdRes
import ee.almemex.counter.R.layout as LayoutIds
import ee.almemex.counter.R.string as StringRes
import kotlin.math.roundToInt

class MigrationDialog(
    private val context: Context,
    private val isMigrating: Boolean,
    onOkClickedListener: AlertDialogs.OkListener
) {
    /**
     * Fixed at construction; showCompleted and updateProgress check it, so they have no effect on
     * a dialog built in hint mode.
     */
    private val progressEnabled = isMigrating

    private val titleView: TextView
    private val messageView: TextView
    private val skipView: TextView
    private val progressBar: ProgressBar
    private val percentView: TextView
    private val positiveButton: Button

    val dialog: Alert

    init {
        val builder = AlertDialogs.Builder(context, LayoutIds.migration_dialog)
            .setCancelable(false)
            .setPositiveButton(StringRes.ok, true, onOkClickedListener)

        titleView = builder.findView(IdRes.titleText) as TextView
        messageView = builder.findView(IdRes.messageText) as TextView
        skipView = builder.findView(IdRes.skipText) as TextView
        progressBar = builder.findView(IdRes.progressBar) as ProgressBar
        percentView = builder.findView(IdRes.percentText) as TextView
        positiveButton = builder.positiveButton

        // The dialog must exist before updateDialogWidth, called below, reads its window.
        dialog = builder.create()

        titleView.text = context.getString(StringRes.migrationTitle)
        messageView.text = getDisplayPath(context)

        // Only migrating mode sizes the window. The OK button stays hidden until showCompleted, so
        // the user cannot dismiss the dialog mid-run.
        if (isMigrating) {
            skipView.visibility = View.GONE
            positiveButton.visibility = View.GONE
            updateDialogWidth()
        } else {
            skipView.text = context.getString(StringRes.migrationHint)
            progressBar.visibility = View.GONE
            percentView.visibility = View.GONE
        }
    }

    // Shortens the app folder path so it starts at /Android/data
    private fun getDisplayPath(context: Context): String {
        val path = StoragePaths.getAppFolder(context)
        // The greedy pattern cuts up to the last /Android/data, so
        // "/storage/emulated/0/Android/data/pkg/files" becomes "/Android/data/pkg/files". A path
        // without that segment is returned unchanged.
        return path.replace(Regex("^.+/Android/data"), "/Android/data")
    }

    // Sizes the dialog to the message width, capped at 75% of the screen size
    private fun updateDialogWidth() {
        val largestScreenDp = DeviceUtils.getLargestScreenDp(context)
        val maxWidthPx = ViewUtils.dpToPx(context, largestScreenDp.toFloat()).toDouble()

        // Unspecified specs let the text report its full one-line width, unconstrained by the
        // dialog.
        messageView.measure(
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        )

        val textWidth = messageView.measuredWidth.toDouble()
        // For example, a largest side of 800 dp at density 2 gives 1600 px, capped at 1200. A 600
        // px message becomes 840 px, so 840 is used.
        val finalWidthPx = Math.min(maxWidthPx * 0.75, textWidth * 1.4)

        val window = dialog.window
        window!!.setLayout(finalWidthPx.toInt(), WindowManager.LayoutParams.WRAP_CONTENT)
    }

    fun showCompleted() {
        if (progressEnabled) {
            updateProgress(100, 100)
            positiveButton.visibility = View.VISIBLE
        }
    }

    fun updateProgress(progress: Int, max: Int) {
        if (progressEnabled) {
            progressBar.max = max
            progressBar.progress = progress
            // For example, 3 of 8 gives 37.5, which rounds to 38.
            val progressValue = 100.0 * progress / max
            val progressPercent = progressValue.roundToInt()
            // The percent sign is appended after formatting rather than placed in the format
            // string.
            percentView.text = context.getString(StringRes.percentFormat, progressPercent) + "%"
        }
    }
}
