/*
 * Shows one saved measurement: onCreate loads it by the id in the intent, fills an info panel,
 * loads its picture into a zoomable viewer and, for a measured one, adds a diameter overlay
 * fragment fed with samples from the detection repository. Each zoom or pan state from the viewer
 * rebuilds the Converter and passes the old and new ones to every registered ScaleTracking
 * listener. The measure buttons launch MeasurePictureActivity for a result, and measureStarted
 * blocks repeated launches until onActivityResult resets it. A successful result restarts this
 * viewer on the saved measurement with the save_successful flag set. In onCreate the logs must be
 * loaded before bindMeasurement, because the info panel reads them.
 */
package ee.almemex

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.ImageSpan
import android.text.style.LeadingMarginSpan
import android.view.View
import android.view.Window
import android.widget.TextView
import android.widget.Toast

import com.davemorrissey.labs.subscaleview.ImageSource
import com.davemorrissey.labs.subscaleview.ImageViewState

import app.tools.AppComponent
import app.cull.DetectionRepository
import app.cull.RepositoryException
import app.capture.ui.BaseActivity
import app.dialogs.createTamperedAlert
import app.dialogs.showNoMemoryWarning
import app.dialogs.showWarning
import app.geometry.Converter
import app.measure.DeviceUtils
import app.measure.FileUtils
import app.measure.IntercomManager
import app.measure.isFileLengthMatching
import app.measure.MeasurementStorage
import app.measure.PreconditionChecker
import app.measure.BreadcrumbLogger
import app.measure.ViewUtils
import app.timber.model.Measurement
import app.timber.model.Sample

import ee.almemex.counter.R
import ee.almemex.ui.view.ScalingImageView

import diameter.DiameterFragment
import diameter.DiameterFragment.CalcMode
import diameter.DiameterFragment.DefaultMode
import diameter.DiameterFragment.RealDiameterHandling
import diameter.DiameterFragment.ViewMode
import diameter.DiameterViewFragment
import callbacks.ScaleTracking
import intention.MeasureIntention
import timber.TimberQualities
import timber.TimberTypes
import org.opencv.core.Size as ImageSize
import app.dialogs.Alert
import app.dialogs.AlertDialogs

import java.text.DecimalFormat
import java.text.NumberFormat
import java.util.ArrayList
import java.util.Locale

/**
 * Implements ScaleTracking so the overlay fragment can read the converter and the visible rect,
 * and can subscribe to converter changes.
 */
class PileViewActivity : BaseActivity(), ScaleTracking {
    private lateinit var measurement: Measurement
    /**
     * Null until onCreate loads it for a measured measurement; populateFields and
     * updateDiameterLogs dereference it only on that path.
     */
    private var logs: List<Sample>? = null
    private lateinit var timberTypes: TimberTypes
    private lateinit var timberQualities: TimberQualities

    private var diameterFragment: DiameterFragment? = null

    private lateinit var imageView: ScalingImageView
    private lateinit var textImageName: TextView
    private lateinit var textApiId: TextView
    private lateinit var textMeasurementGroup: TextView
    private lateinit var textShipmentNumber: TextView
    private lateinit var textTimberType: TextView
    private lateinit var textTimberQuality: TextView
    private lateinit var textLogCount: TextView
    private lateinit var textLogLength: TextView
    private lateinit var textComment: TextView

    /**
     * Copied from the measurement in onCreate; it decides which buttons, rows and overlay appear.
     */
    private var isMeasured: Boolean = false
    private var saveSuccessful: Boolean = false
    /**
     * Set true by a click handler just before it starts MeasurePictureActivity; any click arriving
     * before onActivityResult clears it returns at once.
     */
    private var measureStarted: Boolean = false

    private val context: Context = this
    /**
     * Replaced by a new instance, never mutated, on each zoom or pan state, so a listener can
     * compare the old instance with the new one.
     */
    private var converter: Converter = Converter(1.0f, 100000.0f, 100000.0f)
    private val listeners:MutableList<ScaleTracking.MeasureChangeListener> = ArrayList()

    /**
     * PLAIN and CLICKABLE_HELP paint the label gray and CLICKABLE_LINK paints it blue;
     * CLICKABLE_HELP also appends a question mark image. Every call in this class passes PLAIN.
     */
    private enum class LinkMode {
        PLAIN,
        CLICKABLE_LINK,
        CLICKABLE_HELP
    }

    /**
     * Request code 0 comes from MeasureClickListener and 1 from both choices of
     * AgainClickListener; they are handled the same way. Result codes other than the three listed,
     * such as a cancel, only reset measureStarted.
     */
    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Reset before the result code is checked, so the buttons work again after every return,
        // including a cancel or an error.
        measureStarted = false
        when (requestCode) {
            0, 1 -> {
                when (resultCode) {
                    Activity.RESULT_OK -> {
                        // Reopen the viewer with the saved measurement.
                        val measurement = data!!.getSerializableExtra("measurement") as Measurement
                        val intent = Intent(context, PileViewActivity::class.java)
                        // Only the id is sent; the new instance reloads the measurement from the
                        // repository in its own onCreate. data!! throws if RESULT_OK arrives
                        // without data.
                        intent.putExtra("measurement", measurement.id!!)
                        intent.putExtra("save_successful", true)
                        startActivity(intent)
                        // Finishing keeps the stale viewer off the back stack behind the new one.
                        finish()
                    }

                    Activity.RESULT_FIRST_USER -> showNoMemoryWarning(context)

                    2 -> AlertDialogs.createMessageDialog(
                        context, R.string.image_could_not_be_read, true
                    ).show()
                }
            }
        }
    }

    public override fun onBackPressed() {
        closeViewer()
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Window features must be requested before setContentView, or Android throws an
        // AndroidRuntimeException.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.activity_pile_view)

        timberTypes = TimberTypes.getInstance(context)
        timberQualities = TimberQualities.getInstance(context)

        val intent: Intent = intent
        // Defaults to -1 when the extra is absent; the repository lookup below then throws and the
        // viewer closes.
        val measurementId: Int = intent.getIntExtra("measurement", -1)
        val component: AppComponent = AppComponent.get()
        val repo = component.measurementRepository
        // A missing or unknown id closes the viewer.
        this.measurement = try { repo.get(measurementId) } catch (e: RepositoryException) { finish(); return }
        BreadcrumbLogger.logNewMeasurement(this, measurement.toString())
        this.saveSuccessful = intent.getBooleanExtra("save_successful", false)
        // Read once here; later changes to the measurement are not reflected in this instance.
        this.isMeasured = measurement.isMeasured

        this.imageView = findViewById(R.id.cstm_image)
        this.textImageName = findViewById(R.id.text_name)
        this.textApiId = findViewById(R.id.text_api_id)
        this.textMeasurementGroup = findViewById(R.id.text_measurement_group)
        this.textShipmentNumber = findViewById(R.id.text_shipment_number)
        this.textTimberType = findViewById(R.id.text_timber_type)
        this.textTimberQuality = findViewById(R.id.text_timber_quality)
        this.textLogCount = findViewById(R.id.text_log_count)
        this.textLogLength = findViewById(R.id.text_log_length)
        this.textComment = findViewById(R.id.text_comment)

        val upButton: View = findViewById(R.id.btnimg_up)

        // Logs are loaded here, before bindMeasurement, because populateFields dereferences logs
        // whenever isMeasured is true.
        if (this.isMeasured) {
            // After a recreation the fragment manager has restored the overlay: it is reused.
            val fragment = supportFragmentManager.findFragmentByTag("diameter") as DiameterFragment?
                ?: DiameterFragment().also {
                    // The "diameter" tag is also what ensureDiameterFragment searches for, so both
                    // paths share a single overlay.
                    this.supportFragmentManager.beginTransaction()
                        .add(R.id.rl_image, it, "diameter")
                        .commit()
                }
            this.diameterFragment = fragment
            fragment.setListener(this)
            // Set on both a reused and a newly added fragment, so a recreated activity configures
            // the overlay the same way.
            fragment.setCalcMode(CalcMode.DO_NOT_CALC)

            // Load the timber logs.
            val detRepo: DetectionRepository = AppComponent.get().detectionRepository
            val dets = detRepo.load(measurement)
            // These samples are what the log count row shows and what updateDiameterLogs hands to
            // the overlay.
            this.logs = DiameterFragment.toSamples(dets)
        }
        this.bindMeasurement(measurement)

        if (this.saveSuccessful) {
            Toast.makeText(
                context, R.string.measurement_saved, Toast.LENGTH_LONG
            ).show()
        }

        // From here on, every zoom or pan change replaces converter and notifies listeners.
        imageView.setOnZoomPanListener(ZoomPanListener())
        upButton.setOnClickListener(CloseClickListener())
    }

    override fun onPause() {
        // The Intercom launcher is visible only while this activity is in the foreground; onResume
        // shows it again.
        IntercomManager.hideLauncher()

        super.onPause()
    }

    override fun onResume() {
        IntercomManager.showLauncher()

        super.onResume()
    }

    override fun addListener(listener: ScaleTracking.MeasureChangeListener) {
        listeners.add(listener)
    }

    override fun getConverter(): Converter {
        return converter
    }

    /**
     * Reflects the cap set by setMinimumDpi in loadImage.
     */
    fun getMaxScale(): Float {
        return imageView.maxScale
    }

    override fun isImageReady(): Boolean {
        return imageView.isReady
    }

    /**
     * Maps the view corners (0,0) and (width,height) to source coordinates, rounds them to whole
     * pixels and maps the rect back to view coordinates. For example, source x values of 250.6 and
     * 1330.2 give left 251 and right 1330 before the mapping back.
     */
    override fun getVisibleImageRect(): Rect {
        val left = Math.round(converter.viewToSourceX(0.0f))
        val right = Math.round(converter.viewToSourceX(imageView.width.toFloat()))
        val top = Math.round(converter.viewToSourceY(0.0f))
        val bottom = Math.round(converter.viewToSourceY(imageView.height.toFloat()))
        val srcRect = Rect(left, top, right, bottom)
        return converter.sourceToViewCoord(srcRect)
    }

    override fun removeListener(listener: ScaleTracking.MeasureChangeListener) {
        listeners.remove(listener)
    }

    /**
     * Sets up the correct buttons for the user to take action on the image.
     */
    private fun bindMeasurement(measurement: Measurement) {
        // Runs first and needs logs to be already loaded when isMeasured is true.
        this.populateFields()

        // With no group there is no picture folder: the no-image text is shown.
        val measurementPath = if (measurement.groupId == null) "" else MeasurementStorage.getMeasurementPath(context, measurement)
        val imageSize = FileUtils.readImageSize(measurementPath)
        // loadImage returns true only for a non-null size, which is why imageSize!! below cannot
        // throw.
        val imageOk: Boolean = this.loadImage(measurementPath, imageSize)
        // The overlay is added only when the picture loaded, so a measured measurement with a
        // missing image shows the texts alone.
        if (this.isMeasured && imageOk) {
            this.ensureDiameterFragment(imageSize!!)
            this.updateDiameterLogs(measurement)
        }

        if (!this.isMeasured && imageOk) {
            // Only show measure button if no data found for the image.
            val measureButton = findViewById<View>(R.id.rl_measure_button)
            measureButton.visibility = View.VISIBLE
            measureButton.setOnClickListener(MeasureClickListener())
        }

        // Needs all three conditions: measured, a version code present and the image loaded.
        if (isMeasured && measurement.versionCode != null && imageOk) {
            // Only show measure again button if measured before and already has a measurement version code.
            val measureAgainButton = findViewById<View>(R.id.rl_measure_again_button)
            measureAgainButton.visibility = View.VISIBLE
            measureAgainButton.setOnClickListener(AgainClickListener())
        }
    }

    /**
     * Loads the image at path into the viewer, or shows the no-image text when its size is unknown.
     *
     * @return Whether image was loaded.
     */
    private fun loadImage(path: String, imageSize: ImageSize?): Boolean {
        var result = false
        if (imageSize != null) {
            val imageWidth = imageSize.width.toInt()
            val imageHeight = imageSize.height.toInt()
            // Load image into view.
            val bitmap = FileUtils.decodeSampledBitmap(path, 1024, 1024)
            imageView.setImage(
                ImageSource.uri(path).dimensions(imageWidth, imageHeight),
                ImageSource.bitmap(bitmap)
            )
            // Caps the maximum zoom so the image is never shown at less than 80 dpi; getMaxScale
            // reports the resulting scale.
            this.imageView.setMinimumDpi(80)
            result = true
        } else {
            val noImageText = findViewById<View>(R.id.text_no_image)
            noImageText.visibility = View.VISIBLE
        }

        return result
    }

    /**
     * Sets the texts of the info panel to show correct values from measurement.
     */
    private fun populateFields() {
        // Picture name
        this.textImageName.text = measurement.pictureName

        // API id
        val apiId: Int? = measurement.apiMeasurementId
        // With no API id the row keeps its layout visibility, which this method changes only to
        // VISIBLE.
        if (apiId != null) {
            this.setLabeledText(
                this.textApiId,
                R.string.id_,
                Integer.toString(apiId),
                LinkMode.PLAIN,
                null
            )

            this.textApiId.visibility = View.VISIBLE
        }

        // Measurement group
        val measurementGroupId: Int? = measurement.groupId
        // Only ids 0 to 3 are accepted; with no group the row is hidden, any other id throws.
        val grouping: String = when (measurementGroupId) {
            null -> ""

            0 -> resources.getString(R.string.inventory)

            1 -> resources.getString(R.string.incoming)

            2 -> resources.getString(R.string.outgoing)

            3 -> resources.getString(R.string.uncategorized)

            else -> throw IllegalArgumentException("Invalid group id: " + measurement.groupId)
        }
        // The group name is computed before this check, so an invalid id throws even though a null
        // id simply hides the row.
        if (measurementGroupId == null) this.textMeasurementGroup.visibility = View.GONE
        else this.setLabeledText(
            this.textMeasurementGroup, R.string.measurement_group_, grouping, LinkMode.PLAIN, null
        )

        // Shipment number
        val shipmentNumber: String? = measurement.shipmentNumber
        // An empty shipment number is hidden just like a missing one.
        if (shipmentNumber == null || shipmentNumber.isEmpty()) {
            this.textShipmentNumber.visibility = View.GONE
        } else {
            this.setLabeledText(
                this.textShipmentNumber,
                R.string.shipment_number_w_colon,
                shipmentNumber,
                LinkMode.PLAIN,
                null
            )
        }

        // Timber type
        val timberTypeId = measurement.timberTypeId
        // Unlike the other rows, a null type id leaves this view as the layout defines it, not
        // GONE.
        if (timberTypeId != null) {
            val timberType: String = this.timberTypes.getName(timberTypeId)
            this.setLabeledText(
                this.textTimberType, R.string.timber_type_w_colon, timberType, LinkMode.PLAIN, null
            )
        }

        // Timber quality
        val quality: Int? = measurement.timberQuality
        if (quality != null) {
            val timberQuality: String = this.timberQualities.getName(quality)
            this.setLabeledText(
                this.textTimberQuality,
                R.string.timber_quality_w_colon,
                timberQuality,
                LinkMode.PLAIN,
                null
            )
        } else {
            this.textTimberQuality.visibility = View.GONE
        }

        // Log count
        if (this.isMeasured) {
            // Number of logs
            val logCount: String = Integer.toString(logs!!.size)
            this.setLabeledText(
                this.textLogCount, R.string.log_count_w_colon, logCount, LinkMode.PLAIN, null
            )
        } else {
            this.textLogCount.visibility = View.GONE
        }

        // Log length in meters
        val length: Double? = measurement.logLength
        if (length != null) {
            // Format with 2 decimal places.
            val formatter =
                NumberFormat.getNumberInstance(Locale.US) as DecimalFormat
            formatter.applyPattern("0.00")
            val logLength = formatter.format(length) + getString(R.string.m)
            this.setLabeledText(
                this.textLogLength, R.string.log_length_w_colon, logLength, LinkMode.PLAIN, null
            )
        } else {
            this.textLogLength.visibility = View.GONE
        }

        // Comment
        val comment: String? = measurement.comment
        // A null comment hides both the text and its icon; an empty string is still shown.
        if (comment != null) {
            this.textComment.text = comment
        } else {
            this.textComment.visibility = View.GONE
            this.findViewById<View>(R.id.image_comment_icon).visibility = View.GONE
            this.findViewById<View>(R.id.text_comment).visibility = View.GONE
        }
    }

    /**
     * Updates the diameter fragment's [Sample]s.
     */
    private fun updateDiameterLogs(measurement: Measurement) {
        // Passes the samples loaded in onCreate to the overlay; called only after
        // ensureDiameterFragment, so diameterFragment is set.
        diameterFragment!!.setLogs(logs)
    }

    /**
     * Shows a colored label followed by its value on textView, with following lines indented.
     */
    private fun setLabeledText(
        textView: TextView,
        labelResId: Int,
        text: String,
        mode: LinkMode,
        link: ClickableSpan?
    ) {
        // Builds "label[ help] value" as one span string. For example, a log count label with "42"
        // reads as the label in gray, a space, then 42 in black.
        val builder = SpannableStringBuilder()

        // Paint the label.
        val label: String = getString(labelResId)
        val labelSpans: MutableList<Any> = ArrayList()
        // A TextView dispatches clicks to a ClickableSpan only with LinkMovementMethod set, so
        // both are added together.
        if (link != null) {
            labelSpans.add(link)
            textView.movementMethod = LinkMovementMethod.getInstance()
        }
        val linkColor: Int = if (mode == LinkMode.CLICKABLE_LINK) android.R.color.holo_blue_dark
        else R.color.gray_text
        labelSpans.add(ForegroundColorSpan(textView.resources.getColor(linkColor)))
        this.appendSpans(builder, label, labelSpans)

        // Draw a question mark for help links.
        if (mode == LinkMode.CLICKABLE_HELP) {
            val fieldHelpDrawable = R.drawable.question_mark
            val helpSpan: ImageSpan =
                ImageSpan(textView.context, fieldHelpDrawable, ImageSpan.ALIGN_BASELINE)
            this.appendSpans(builder, " ", listOf(helpSpan))
        }

        // Paint the content.
        builder.append(" ")
        this.appendSpans(
            builder, text, listOf(
                ForegroundColorSpan(textView.resources.getColor(R.color.black))
            )
        )

        // Indent next lines to be below the content.
        val indent = ViewUtils.dimenToPx(textView.context, R.dimen.xxl)
        // First-line margin 0 and rest margin indent, so wrapped value lines start at the indent
        // instead of under the label.
        builder.setSpan(
            LeadingMarginSpan.Standard(0, indent), 0, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        textView.text = builder
    }

    private fun appendSpans(
        builder: SpannableStringBuilder, text: String, spans: List<Any>
    ) {
        // Start is recorded before appending so each span covers only the new text;
        // EXCLUSIVE_EXCLUSIVE keeps spans from growing over text appended later. Empty text yields
        // zero-length spans.
        val start = builder.length
        builder.append(text)
        for (span in spans) {
            builder.setSpan(span, start, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }

    private fun closeViewer() {
        // Releases the viewer's bitmaps before finishing on a back press.
        this.imageView.recycle()
        finish()
    }

    private fun ensureDiameterFragment(imageSize: ImageSize) {
        // Returns early for an unmeasured measurement, though bindMeasurement calls this only when
        // isMeasured is true.
        if (!measurement.isMeasured) return

        val fm = supportFragmentManager
        // In onCreate a measured measurement already gets a fragment, so the lookup and creation
        // below run only when neither path has set one.
        if (this.diameterFragment == null) {
            this.diameterFragment =
                fm.findFragmentByTag("diameter") as DiameterFragment?
            if (this.diameterFragment == null) {
                val fragment = DiameterViewFragment()
                this.diameterFragment = fragment
                fragment.setViewMode(ViewMode.VIEW)
                fragment.setDefaultMode(DefaultMode.DEFAULT)
                // The overlay reads real_diameter_handling from these arguments; WHEN_SELECTED is
                // the value chosen here.
                val arguments = Bundle()
                arguments.putSerializable(
                    "real_diameter_handling",
                    RealDiameterHandling.WHEN_SELECTED
                )
                fragment.setArguments(arguments)
                fm.beginTransaction().add(R.id.rl_image, fragment, "diameter").commit()
            }

            // Runs for a found or a new fragment, but not when diameterFragment was already set on
            // entry.
            this.diameterFragment!!.setListener(this)
        }
    }

    /**
     * Offers to measure the image again as a new measurement or to edit the existing one,
     * and launches [MeasurePictureActivity] for the choice.
     */
    private inner class AgainClickListener : View.OnClickListener {
        /**
         * Checks the guard and the preconditions before showing the dialog; each dialog button
         * checks measureStarted again on its own.
         */
        public override fun onClick(v: View) {
            if (measureStarted) return

            if (!PreconditionChecker.checkPreconditions(context, measurement)) return

            val dialog: Alert = AlertDialogs.Builder(context, R.layout.fragment_measure_again_dialog).create()

            val newMeasurementButton = dialog.findViewById<View>(R.id.btn_new_measurement)
            val editExistingButton  = dialog.findViewById<View>(R.id.btn_edit_existing)

            // Each button receives the dialog so it can dismiss it after launching.
            newMeasurementButton.setOnClickListener { view -> onNewMeasurementClick(this@PileViewActivity, dialog, view) }

            editExistingButton.setOnClickListener { view -> onEditExistingClick(this@PileViewActivity, dialog, view) }

            dialog.show()
        }

        private fun onNewMeasurementClick(activity: PileViewActivity, dialog: Alert, view: View?) {
            if (measureStarted) return

            // Only the new-measurement path checks storage, since it creates a new named
            // measurement.
            if(DeviceUtils.isStorageLow25(context)) {
                showWarning(activity.context)
                return
            }

            measureStarted = true

            // The false flag marks this copy as the new-measurement case, against the true used by
            // onEditExistingClick.
            val newMeasurement: Measurement = measurement.copyForUpload(false)

            // Runs before the intent is built, so MeasurePictureActivity receives the adjusted
            // name.
            MeasurementStorage.makeNameUnique(context, newMeasurement)

            val intent = Intent(context, MeasurePictureActivity::class.java)
            intent.putExtra("measurement", newMeasurement)
            // Old image and thumbnail paths come from the original measurement, not from the copy.
            intent.putExtra("old_image", MeasurementStorage.getMeasurementPath(context, measurement))
            intent.putExtra("old_thumbnail", MeasurementStorage.getThumbnailPath(context, measurement))
            intent.putExtra("measure_intention", MeasureIntention.MEASURE_AGAIN_NEW)
            activity.startActivityForResult(intent, 1)
            dialog.dismiss()
        }

        /**
         * Sends a copy made with the true flag, using the same request code 1 as a new
         * measurement, so onActivityResult treats both alike.
         */
        private fun onEditExistingClick(activity: PileViewActivity, dialog: Alert, view: View?) {
            if (measureStarted) return

            measureStarted = true

            val intent = Intent(context, MeasurePictureActivity::class.java)
            intent.putExtra("measurement", measurement.copyForUpload(true))
            intent.putExtra("measure_intention", MeasureIntention.EDIT_EXISTING)
            activity.startActivityForResult(intent, 1)
            dialog.dismiss()
        }
    }

    /**
     * Launches [MeasurePictureActivity] to measure the saved image.
     */
    private inner class MeasureClickListener : View.OnClickListener {
        /**
         * The checks run in order: guard, preconditions, file length, storage; the first one that
         * fails stops the launch before measureStarted is set.
         */
        public override fun onClick(v: View) {
            if (measureStarted) return

            if (!PreconditionChecker.checkPreconditions(context, measurement)) return

            if (!isFileLengthMatching(context, measurement)) {
                createTamperedAlert(context).show()
                return
            }

            if(DeviceUtils.isStorageLow25(context)) {
                showWarning(context)
                return
            }

            measureStarted = true

            val intent = Intent(context, MeasurePictureActivity::class.java)
            // The measurement itself is sent, not a copy, with request code 0.
            intent.putExtra("measurement", measurement)
            intent.putExtra("measure_intention", MeasureIntention.MEASURE_SAVED_IMAGE)
            startActivityForResult(intent, 0)
        }
    }

    /**
     * Broadcasts changes in the zoom and pan values of this viewer.
     */
    private inner class ZoomPanListener : ScalingImageView.OnZoomPanListener {
        public override fun onStateChanged(state: ImageViewState) {
            // The old converter is kept so each listener receives both the previous and the new
            // mapping.
            val oldConverter: Converter = converter
            converter = Converter.fromCenter(state.scale, state.center, imageView)
            // Listeners are called in the order they were added, on the thread that delivers the
            // zoom and pan state.
            for (listener in listeners) {
                listener.onConverterChanged(oldConverter, converter)
            }
        }
    }

    private inner class CloseClickListener : View.OnClickListener {
        public override fun onClick(view: View) {
            // Finishes without the recycle call that a back press makes through closeViewer.
            finish()
        }
    }

    companion object
}
