/*
 * Connects a capture screen's layout to a CaptureView2.CaptureListener. Clicks, both toggles,
 * exposure spinner picks and drags of the guide view become listener calls, while the CaptureView2
 * setters change visibility, text and images of the bound views. Construction inflates the
 * binding, restores the guide's y from a saved Bundle, attaches handlers, then posts onLayoutReady
 * so that sizing runs on measured views. Several binding fields are nullable because only some
 * layout variants contain those views, so calls on them use ?. and do nothing when the view is
 * absent.
 */
package app.capture.ui

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import com.davemorrissey.labs.subscaleview.ImageSource
import app.view.BaseRootViewHolder
import ee.almemex.counter.R.drawable as IconIds
import ee.almemex.counter.R.layout as LayoutIds
import ee.almemex.counter.R.string as StringRes
import databinding.CaptureBinding
import ee.almemex.ui.view.CaptureModeToggle
import ee.almemex.ui.view.TorchToggleButton
import helpers.HelpOverlay
import org.opencv.core.Size as ImageSize
import app.measure.clamp
import app.measure.FileUtils
import app.measure.IdListAdapter
import app.measure.SimpleIdentifiable
import app.measure.ViewUtils

/**
 * Suppresses the lint about a touch listener that never calls performClick, which applies to
 * TouchListener on guideView.
 */
@SuppressLint("ClickableViewAccessibility")
class CaptureView(
    layoutInflater: LayoutInflater,
    container: ViewGroup?,
    restoredState: Bundle?
) : BaseRootViewHolder(), CaptureView2 {
    private val binding: CaptureBinding = CaptureBinding.inflate(layoutInflater, container, false)
    /**
     * Used only for the title auto-hide timer, so setTitle and hideTitle can clear all of its
     * callbacks at once.
     */
    private val handler: Handler = Handler()
    private val context: Context
    private val helpOverlay: HelpOverlay
    /**
     * Null until setCaptureListener is called; every forwarder uses ?., so events before then are
     * dropped.
     */
    var listener: CaptureView2.CaptureListener? = null
        private set
    /**
     * Mirrors the spinner position so that re-reporting the current item does not fire
     * onExposureChanged.
     */
    private var selectedIndex: Int = 0

    init {
        rootView = binding.root
        context = rootView.context

        // Runs before any layout, so it only sets the guide's y; onLayoutReady then skips its
        // default placement because a state was given.
        if (restoredState != null) {
            restoreState(restoredState)
        }

        // Turns off double-tap quick scale on the preview image, and setMinimumDpi(80) caps how
        // far it can zoom in.
        binding.subsampleView?.setQuickScaleEnabled(false)
        binding.subsampleView?.setMinimumDpi(80)
        setZoom(90.0, true)

        helpOverlay = HelpOverlay(context, binding.root)

        binding.captureButton?.setOnClickListener { onCaptureClick(it) }
        binding.cancelButton?.setOnClickListener { onCancelClick(it) }
        binding.switchButton.setOnClickListener { onSwitchClick(it) }
        binding.helpButton.setOnClickListener { onHelpClick(it) }
        binding.confirmButton?.setOnClickListener { onSettingsClick(it) }
        binding.measureButton?.setOnClickListener { onMeasureClick(it) }
        binding.torchToggle.setOnCheckedChangeListener{ s, b -> onTorchChanged(s, b) }
        binding.modeToggle?.setOnModeClickListener(ModeListener())
        binding.guideView.setOnTouchListener(TouchListener())

        // Posted because sizes and positions are still zero during construction; onLayoutReady
        // reads them after the first layout.
        binding.root.post { onLayoutReady(restoredState) }
    }

    private fun onCaptureClick(v: View) = listener?.onHelp()
    private fun onSwitchClick(v: View) = listener?.onCaptureRequested()
    private fun onHelpClick(v: View) = listener?.onFinishPano()
    private fun onCancelClick(v: View) = listener?.onCancel()
    private fun onSettingsClick(v: View) = listener?.onConfirm()
    private fun onMeasureClick(v: View) = listener?.onMeasure()
    private fun onTorchChanged(b: TorchToggleButton, enabled: Boolean) =
        listener?.onFlashChanged(enabled)

    /**
     * Runs three independent steps on measured views. The zoom view is pinned to the green box's
     * width, the help button is placed, and on a fresh start the guide goes to 70% of its parent's
     * height, e.g. 700 for a 1000 px parent.
     */
    private fun onLayoutReady(restoredState: Bundle?) {
        if (hasPreview()) {
            val box = binding.greenBox
            val width = box!!.width
            binding.zoomView.setMaxWidth(width)
            binding.zoomView.setMinimumWidth(width)
        }

        // Centres the help button horizontally on alignmentTarget's left edge in root coordinates,
        // and vertically between the torch toggle's bottom and the switch button's top. For
        // example, torch y 100, height 50 and switch y 250 give 200, so a 40 px button gets y 180.
        if (hasPreview()) {
            val left = ViewUtils.getLeftRelativeTo(binding.alignmentTarget, binding.root)
            val center = (binding.torchToggle.y + binding.torchToggle.height + binding.switchButton.y) * 0.5f
            binding.helpButton.x = left - binding.helpButton.width * 0.5f
            binding.helpButton.y = center - binding.helpButton.height * 0.5f
        }

        if (restoredState == null) {
            val root = binding.guideView.parent as View
            binding.guideView.y = root.height * 0.7f
        }
    }

    /**
     * Treats greenBox being present in the inflated layout as the preview variant, which both
     * sizing steps in onLayoutReady require.
     */
    private fun hasPreview(): Boolean {
        return binding.greenBox != null
    }

    private fun restoreState(savedInstanceState: Bundle) {
        // Bundle.getFloat gives 0f when the key is missing; the key must match the one that
        // saveState writes.
        binding.guideView.y = savedInstanceState.getFloat("guide_y")
    }

    companion object

    private fun hideWarning() {
        hideTitle()
    }

    override fun setExposureVisible(visible: Boolean) {
        binding.angleSelector.visibility = if (visible) View.VISIBLE else View.GONE
    }

    override fun showPreview(image: Bitmap) {
        binding.subsampleView?.setImage(ImageSource.bitmap(image))
    }

    /**
     * Each entry becomes an item whose id is the key and whose label is the value with two
     * decimals, e.g. 0.5f becomes "0.50". selectedIndex is set before setSelection and the
     * listener is attached last. When the spinner reports that initial position, it equals
     * selectedIndex, so it is ignored.
     */
    override fun showExposureLevels(levels: Map<Int, Float>, selected: Int) {
        val items = levels.entries.mapTo(ArrayList(levels.size)) {
            SimpleIdentifiable(it.key, "%1.2f".format(it.value))
        }

        val adapter = IdListAdapter(context, false, items)
        adapter.setItemLayout(LayoutIds.ev_list_item)

        val spinner = binding.angleSelector
        spinner.setAdapter(adapter)
        selectedIndex = adapter.getPositionForId(selected)
        spinner.setSelection(selectedIndex)
        spinner.setOnItemSelectedListener(ItemSelectedListener())
    }

    override fun setCaptureListener(listener: CaptureView2.CaptureListener) {
        this.listener = listener
    }

    override val isImageLoaded: Boolean
        get() = binding.subsampleView?.isImageLoaded ?: false

    override fun setMeasureKind(verb: CaptureView2.MeasureKind) {
        if (verb == CaptureView2.MeasureKind.MEASURE) {
            binding.measureButton?.setText(context.getString(StringRes.measure))
        } else {
            binding.measureButton?.setText(context.getString(StringRes.count))
        }
    }

    override fun saveState(outState: Bundle) {
        outState.putFloat("guide_y", binding.guideView.y)
    }

    /**
     * Loads the file by URI with the full dimensions from size. A bitmap decoded from the same
     * path with 1024 by 1024 passed to FileUtils.decodeSampledBitmap serves as the preview until
     * the full image is ready.
     */
    override fun showImageFile(path: String, size: ImageSize) {
        binding.subsampleView?.setImage(
            ImageSource.uri(path).dimensions(size.width.toInt(), size.height.toInt()),
            ImageSource.bitmap(FileUtils.decodeSampledBitmap(path, 1024, 1024))
        )
    }

    /**
     * Forwards only when ViewUtils.isViewLaidOut returns true for zoomView; otherwise the request
     * is dropped, not queued.
     */
    fun setZoom(zoom: Double, immediate: Boolean) {
        if (ViewUtils.isViewLaidOut(binding.zoomView)) {
            binding.zoomView.setZoom(zoom, immediate)
        }
    }

    fun setZoomVisible(visible: Boolean) {
        binding.zoomView.visibility = if (visible) View.VISIBLE else View.GONE
    }

    override fun setFinishPanoVisible(visible: Boolean) {
        binding.helpButton.visibility = if (visible) View.VISIBLE else View.INVISIBLE
    }

    /**
     * Also cancels any pending hide from setTitle, so that the timer cannot fire after an explicit
     * hide.
     */
    override fun hideTitle() {
        binding.titleText.visibility = View.INVISIBLE
        handler.removeCallbacksAndMessages(null)
    }

    override fun setLevelVisible(visible: Boolean) {
        binding.guideView.visibility = if (visible) View.VISIBLE else View.GONE
    }

    override fun setFlashVisible(visible: Boolean) {
        binding.torchToggle.visibility = if (visible) View.VISIBLE else View.GONE
    }

    override fun setHelpButtonVisible(visible: Boolean) {
        binding.captureButton?.visibility = if (visible) View.VISIBLE else View.GONE
    }

    override fun setFlashChecked(checked: Boolean) {
        binding.torchToggle.setChecked(checked)
    }

    override fun setCapturing(capturing: Boolean) {
        binding.switchButton.setImageResource(if (capturing) IconIds.ic_switch_on else IconIds.ic_switch_off)
    }

    /**
     * Adds hints only for views whose isShown is true, meaning they and all their ancestors are
     * visible. Passing false only hides the overlay.
     */
    override fun setHelpShown(shown: Boolean) {
        if (shown) {
            if (binding.zoomView.isShown) {
                helpOverlay.addHint(
                    0.12f, 0.08f, context.getString(StringRes.help_zoom),
                    binding.zoomView
                )
            }
            if (binding.cancelButton?.isShown ?: false) {
                helpOverlay.addHint(
                    0.15f, 0.85f, context.getString(StringRes.help_cancel),
                    binding.cancelButton
                )
            }
            if (binding.switchButton.isShown) {
                helpOverlay.addHint(
                    -0.15f, 0.47f, context.getString(StringRes.help_switch),
                    binding.switchButton
                )
            }
            if (binding.angleSelector.isShown) {
                helpOverlay.addHint(
                    -0.15f, 0.65f, context.getString(StringRes.help_ev),
                    binding.angleSelector
                )
            }
            if (binding.modeToggle?.isShown ?: false) {
                helpOverlay.addHint(
                    0.15f, 0.45f, context.getString(StringRes.help_capture_mode),
                    binding.modeToggle
                )
            }
            helpOverlay.show()
        } else {
            helpOverlay.hide()
        }
    }

    override val isHelpShown: Boolean
        get() = helpOverlay.isShowing()

    override val container: ViewGroup
        get() = binding.layoutGreenBoxContainer

    /**
     * Each call restarts the timer by removing the pending hide before posting a new one, so the
     * text stays for 4000 ms after the latest call.
     */
    override fun setTitle(text: String) {
        binding.titleText.text = text
        binding.titleText.visibility = View.VISIBLE
        handler.removeCallbacksAndMessages(null)
        handler.postDelayed({ hideWarning() }, 4000L)
    }

    override fun setConfirmEnabled(enabled: Boolean) {
        binding.confirmButton?.isEnabled = enabled
    }

    override fun setCaptureType(captureMode: CaptureView2.CaptureType) {
        if (captureMode == CaptureView2.CaptureType.SINGLE) {
            binding.modeToggle?.selectSingle()
        } else {
            binding.modeToggle?.selectPano()
        }
    }

    override fun setCaptureModeVisible(visible: Boolean) {
        binding.modeToggle?.visibility = if (visible) View.VISIBLE else View.GONE
    }

    override fun setMeasureAvailable(available: Boolean) {
        // Colours are packed ARGB ints: -0x1 is opaque white and -0x1000000 is opaque black.
        binding.measureButton?.setTextColor(if (available) -0x1 else -0x1000000)
    }

    /**
     * The status view shows only during capture and the menu only after it; during stitching both
     * are hidden. INVISIBLE keeps their space, so the layout does not shift between phases.
     */
    override fun setStitchPhase(phase: CaptureView2.StitchPhase) {
        when (phase) {
            CaptureView2.StitchPhase.DURING_CAPTURE -> {
                binding.stitchStatus.visibility = View.VISIBLE
                binding.layoutMenu?.visibility = View.INVISIBLE
            }
            CaptureView2.StitchPhase.DURING_STITCHING -> {
                binding.stitchStatus.visibility = View.INVISIBLE
                binding.layoutMenu?.visibility = View.INVISIBLE
            }
            CaptureView2.StitchPhase.AFTER_CAPTURE -> {
                binding.stitchStatus.visibility = View.INVISIBLE
                binding.layoutMenu?.visibility = View.VISIBLE
            }
        }
    }

    private inner class ItemSelectedListener : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(parent: AdapterView<*>?, view: View?, pos: Int, id: Long) {
            if (pos != selectedIndex) {
                selectedIndex = pos
                // The adapter's item id is narrowed from Long to Int before it is passed on.
                listener?.onExposureChanged(id.toInt())
            }
        }

        override fun onNothingSelected(parent: AdapterView<*>?) {
        }
    }

    /**
     * Maps the toggle's two click callbacks to a CaptureType for the listener; setCaptureType
     * updates the toggle's display separately.
     */
    private inner class ModeListener : CaptureModeToggle.OnModeClickListener {
        override fun onSingleClick(view: CaptureModeToggle) {
            listener?.onCaptureTypeChanged(CaptureView2.CaptureType.SINGLE)
        }

        override fun onPanoClick(view: CaptureModeToggle) {
            listener?.onCaptureTypeChanged(CaptureView2.CaptureType.PANO)
        }
    }

    /**
     * Moves the guide view vertically so that its centre follows the finger. Returning true for
     * every event, ACTION_DOWN included, keeps later move events coming to this listener.
     */
    private inner class TouchListener : View.OnTouchListener {
        private var downY = 0f

        override fun onTouch(v: View, event: MotionEvent): Boolean {
            when (event.actionMasked) {
                MotionEvent.ACTION_MOVE -> {
                    // The finger's position in the parent: the view's own y plus the event's y
                    // within the view.
                    val touchY = v.y + event.y
                    val parent = v.parent as View
                    val minY = 0
                    val maxY = parent.height - 3
                    // touchY is clamped to [0, parent height - 3] before centring the view on it.
                    // For example, with parent 1000, touchY 500 and height 40, y becomes 480.
                    v.y = clamp(minY.toFloat(), touchY, maxY.toFloat()) - v.height * 0.5f // constrain
                }
                MotionEvent.ACTION_DOWN -> downY = event.y
            }
            return true
        }
    }
}
