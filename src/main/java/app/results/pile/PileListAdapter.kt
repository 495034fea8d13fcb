/*
 * Binds a list of Measurement records to RecyclerView rows, showing each one's thumbnail, upload
 * state, log count, timber type and comment, and passes row actions on to a SelectionListener.
 * Selection is kept in a BooleanArray that runs parallel to the items by index. Checkbox clicks
 * and selectAll report the current selected list to the listener, and setItems does so whenever it
 * resets the flags. When a row is bound, a missing thumbnail is built right away, and once the row
 * is laid out it is split into touch strips that route touches to the checkbox, preview, measure
 * button and options button. Preview and measure clicks mark the row activated only when the
 * listener accepts them, and clearActiveView takes that mark off again.
 */
package app.results.pile

import app.measure.CompositeTouchDelegate
import app.measure.FileUtils
import app.measure.MeasurementStorage
import app.measure.ViewUtils
import timber.TimberTypes
import app.timber.model.Measurement
import app.tools.AppComponent
import app.touch.TouchConsumer

import android.content.Context
import android.graphics.Rect
import android.view.LayoutInflater
import android.view.TouchDelegate
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import ee.almemex.counter.R

import java.io.File
import java.util.Arrays

class PileListAdapter(private val context: Context) : RecyclerView.Adapter<PileListAdapter.ViewHolder>() {

    private val inflater: LayoutInflater
    private var items: List<Measurement> = emptyList<Measurement>()
    /**
     * Selection flags indexed by item position; setItems keeps the array the same length as items,
     * so selectedItems and onBindViewHolder can use one index for both.
     */
    private var selected = BooleanArray(0)

    /**
     * The last row marked activated by an accepted preview or measure click; clearActiveView
     * deactivates it but never sets this back to null.
     */
    private var activeView: View? = null
    public var listener: SelectionListener? = null

    init {
        inflater = LayoutInflater.from(context)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    public override fun getItemId(position: Int): Long {
        // Positions at or past itemCount give 0; any other position gives the measurement's id,
        // which must be non-null or the !! throws.
        return if (position >= itemCount) 0 else items[position].getId()!!.toLong()
    }

    /**
     * Rebuilt on every read by walking the flags in index order, so the result follows item order;
     * for example flags [true, false, true] yield items 0 and 2.
     */
    public val selectedItems: List<Measurement>
        get() {
            val selectedItems = ArrayList<Measurement>()
            for (i in selected.indices) {
                if (!selected[i]) continue

                selectedItems.add(items[i])
            }

            return selectedItems
        }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val media = items[position]
        // A null upload state counts as 0, so the row is treated as neither uploaded nor failed.
        val uploaded = media.getUploaded() ?: 0
        // Upload state 2 marks a failed upload, 1 an uploaded measurement
        val hasError = uploaded == 2
        val isMeasured = media.isMeasured
        val isUploaded = uploaded == 1
        val requireMeasurement = (media.isMeasured == false) && !hasError

        // The strips depend on where the children sit, so they are computed only after layout;
        // requireMeasurement decides whether the measure button gets a strip of its own.
        ViewUtils.runWhenLaidOut(holder.itemView, Runnable { applyTouchAreas(holder.itemView, requireMeasurement, holder.previewImage, holder.measureButton, holder.selectedCheck, holder.optionsButton) })

        holder.selectedCheck.setChecked(selected[position])
        holder.nameText.setText(media.getPictureName())
        val thumbnailPath = MeasurementStorage.getThumbnailPath(context, media)
        // A missing thumbnail is generated here on the bind path, which can mean reading and
        // scaling the full image.
        var hasImage = File(thumbnailPath).exists()
        if (!hasImage) {
            hasImage = ensureThumbnail(media, thumbnailPath)
        }
        if (hasImage) {
            holder.previewImage.setImageBitmap(FileUtils.decodeBitmap(thumbnailPath))
        } else {
            // A recycled row would otherwise keep the previous measurement's preview.
            holder.previewImage.setImageDrawable(null)
        }

        // Apply upload status
        holder.notUploadedIcon.setVisibility(View.GONE)
        // Rows are recycled, so every status view is reset first and the branches below switch on
        // only the views for this state.
        holder.uploadedIcon.setVisibility(View.GONE)
        holder.apiIdText.setVisibility(View.GONE)
        holder.apiIdText.setText(null)
        holder.localView.setVisibility(View.INVISIBLE)
        holder.measureButton.setVisibility(View.INVISIBLE)
        // A failed upload takes priority and shows only the local marker; measured rows show the
        // uploaded or not-uploaded icon plus any API id; unmeasured rows get the measure button.
        if (hasError) {
            holder.localView.setVisibility(View.VISIBLE)
        } else if (isMeasured) {
            if (isUploaded) {
                holder.uploadedIcon.setVisibility(View.VISIBLE)
            } else {
                holder.notUploadedIcon.setVisibility(View.VISIBLE)
            }
            if (media.getApiMeasurementId() != null) {
                holder.apiIdText.setVisibility(View.VISIBLE)
                holder.apiIdText.setText(media.getApiMeasurementId()!!.toString())
            }
        } else if (requireMeasurement) {
            holder.measureButton.setVisibility(View.VISIBLE)
            // A new listener is made on each bind so that it captures this row's measurement and
            // view.
            holder.measureButton.setOnClickListener(MeasureClickListener(media, holder.itemView))
        } else {
            throw IllegalStateException("Invalid measurement state")
        }

        // Apply measurement results
        if (isMeasured) {
            // Measured rows must carry a log count, or the !! throws.
            holder.measurementValue.setText(media.getLogCount()!!.toString())
            holder.countIcon.setVisibility(View.VISIBLE)
            holder.measurementValue.setVisibility(View.VISIBLE)
        } else {
            holder.countIcon.setVisibility(View.GONE)
            holder.measurementValue.setVisibility(View.GONE)
        }

        // Apply timber type
        if (media.getTimberTypeId() != null) {
            holder.timberTypeIcon.setVisibility(View.VISIBLE)
            holder.timberTypeText.setVisibility(View.VISIBLE)

            if (media.getTimberTypeId() == -1)
            // Mixed
                holder.timberTypeText.setText(R.string.mixed)
            else {
                // Any type id other than -1 is resolved to its name through the TimberTypes
                // instance.
                val typeName = TimberTypes.getInstance(context).getName(media.getTimberTypeId()!!)
                holder.timberTypeText.setText(typeName)
            }
        } else {
            holder.timberTypeIcon.setVisibility(View.INVISIBLE)
            holder.timberTypeText.setVisibility(View.INVISIBLE)
        }

        // Apply comment
        val comment = media.getComment()
        if (comment != null && !comment.isEmpty()) {
            holder.commentText.setText(comment)
            holder.commentText.setVisibility(View.VISIBLE)
        } else {
            holder.commentText.setVisibility(View.GONE)
        }

        holder.previewImage.setOnClickListener(PreviewClickListener(media, holder.itemView))
        holder.nameText.setOnTouchListener(TouchConsumer())
        holder.optionsButton.setOnClickListener(OptionsClickListener(media))
        // The listener captures the position at bind time, and that index is the flag it writes
        // to.
        holder.selectedCheck.setOnClickListener(CheckBoxListener(position))
    }

    /**
     * Looks for the full image and, if it is missing, refreshes the measurement through the
     * repository once and reads the path again, then writes a square thumbnail scaled to the
     * preview size. It returns whether the full image exists, not whether the thumbnail was saved.
     */
    private fun ensureThumbnail(media: Measurement, thumbnailPath: String): Boolean {
        // Attempting to generate thumbnails
        var imagePath = MeasurementStorage.getMeasurementPath(context, media)
        var hasImage = File(imagePath).exists()
        if (!hasImage) {
            AppComponent.get().measurementRepository.refresh(media)
            imagePath = MeasurementStorage.getMeasurementPath(context, media)
            hasImage = File(imagePath).exists()
        }

        if (hasImage) {
            // The preview dimension is converted to pixels, truncated to Int, and used for both
            // the width and the height.
            val npx = context.getResources().getDimension(R.dimen.resultsActivity_pileList_preview_size).toInt()
            val bitmap = FileUtils.decodeScaledBitmap(imagePath, npx, npx)
            FileUtils.saveBitmap(bitmap, thumbnailPath)
        }

        return hasImage
    }

    /**
     * Splits the row into four full-height strips along x: checkbox [0, left), preview [left,
     * measureLeft), measure button [measureLeft, measureRight) and options [measureRight, width).
     * For example, with a width of 400, the image starting at 40 and the button spanning 250 to
     * 330, a row that needs measuring gets 0-40, 40-250, 250-330 and 330-400. Without the measure
     * strip, both measure edges fall on the button's right edge, giving 0-40, 40-330, an empty
     * strip and 330-400.
     */
    private fun applyTouchAreas(
        hostView: View,
        includeMeasurementTouchAreas: Boolean,
        image: View,
        measureButton: View,
        selectedCheck: View,
        optionsButton: View
    ) {
        val height = hostView.getHeight()
        val left = image.getLeft()
        var right = if (includeMeasurementTouchAreas) ViewUtils.getLeftRelativeTo(measureButton, hostView) else ViewUtils.getRightRelativeTo(measureButton, hostView)
        val measureLeft = right
        right = if (includeMeasurementTouchAreas) ViewUtils.getRightRelativeTo(measureButton, hostView) else right
        val measureRight = right
        val width = hostView.getWidth()

        val checkRect = Rect(0, 0, left, height)
        val imageRect = Rect(left, 0, measureLeft, height)
        val measureRect = Rect(measureLeft, 0, measureRight, height)
        val optionsRect = Rect(measureRight, 0, width, height)

        // The four delegates are combined into one, and setting it on the row replaces whatever an
        // earlier bind of this recycled view installed.
        val touchDelegate = CompositeTouchDelegate(hostView)
        touchDelegate.addDelegate(TouchDelegate(checkRect, selectedCheck))
        touchDelegate.addDelegate(TouchDelegate(imageRect, image))
        touchDelegate.addDelegate(TouchDelegate(measureRect, measureButton))
        touchDelegate.addDelegate(TouchDelegate(optionsRect, optionsButton))
        hostView.setTouchDelegate(touchDelegate)
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): PileListAdapter.ViewHolder {
        // attachToRoot is false because RecyclerView attaches the row itself.
        val view = inflater.inflate(R.layout.widget_results_pile_list_item, viewGroup, false)
        return ViewHolder(view)
    }

    public fun clearActiveView() {
        if (activeView != null) {
            activeView!!.setActivated(false)
        }
    }

    public fun selectAll(selected: Boolean) {
        // Sets every flag to the same value and then reports the resulting selection.
        Arrays.fill(this.selected, selected)
        notifyListener()
    }

    public fun setItems(items: List<Measurement>) {
        // The selection survives only when the old items, the new items and the flag array all
        // have the same length; for example, refreshing 5 items with 5 keeps the checks by index,
        // while going from 5 to 6 clears them and notifies the listener.
        val hasFullSelection = this.items.size == items.size && items.size == this.selected.size
        this.items = items
        if (!hasFullSelection) {
            selected = BooleanArray(items.size)
            notifyListener()
        }
    }

    private fun notifyListener() {
        if (listener != null) {
            listener!!.onSelectionChanged(this.selectedItems)
        }
    }

    /**
     * Looks up each child view once when the holder is created; the casts throw if a layout id
     * refers to a view of another type.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        public val nameText = itemView.findViewById(R.id.text_name) as TextView
        public val previewImage = itemView.findViewById(R.id.image_preview) as ImageView
        public val notUploadedIcon: View = itemView.findViewById(R.id.image_not_uploaded)
        public val uploadedIcon: View = itemView.findViewById(R.id.image_uploaded)
        public val apiIdText = itemView.findViewById(R.id.text_api_id) as TextView
        public val localView: View = itemView.findViewById(R.id.text_local)
        public val measureButton: View = itemView.findViewById(R.id.text_measure_button)
        public val measurementValue = itemView.findViewById(R.id.text_measurement_result_value) as TextView
        public val countIcon: View = itemView.findViewById(R.id.image_count_icon)
        public val timberTypeIcon: View = itemView.findViewById(R.id.image_timber_type_icon)
        public val timberTypeText = itemView.findViewById(R.id.text_timber_type) as TextView
        public val commentText = itemView.findViewById(R.id.text_comment) as TextView
        public val optionsButton: View = itemView.findViewById(R.id.btnimg_options)
        public val selectedCheck = itemView.findViewById(R.id.cb_selected) as CheckBox

    }

    private inner class CheckBoxListener(private val position: Int) : View.OnClickListener {

        public override fun onClick(v: View) {
            val checkBox = v as CheckBox
            // The CheckBox has already toggled by the time its click listener runs, so isChecked
            // is the new state.
            selected[position] = checkBox.isChecked
            listener?.onSelectionChanged(this@PileListAdapter.selectedItems)
        }
    }

    private inner class PreviewClickListener(private val media: Measurement, private val parent: View) : View.OnClickListener {

        public override fun onClick(view: View) {
            // A missing listener counts as a refusal, so the row is activated and remembered only
            // when the listener returns true.
            if (listener?.onPreviewRequested(media) ?: false) {
                parent.setActivated(true)
                activeView = parent
            }
        }

    }

    private inner class MeasureClickListener(private val media: Measurement, private val parent: View) : View.OnClickListener {

        public override fun onClick(view: View) {
            // Same rule as the preview click: the row is activated and remembered only when
            // onMeasureRequested returns true.
            if (listener?.onMeasureRequested(media) ?: false) {
                parent.setActivated(true)
                activeView = parent
            }
        }

    }

    private inner class OptionsClickListener(private val media: Measurement) : View.OnClickListener {

        public override fun onClick(view: View) {
            val popupMenu = PopupMenu(context, view)
            popupMenu.inflate(R.menu.results_activity_pile_actions)

            // Unmeasured records have no engraved result to send, so that menu entry is hidden.
            if (!media.isMeasured) {
                popupMenu.getMenu().findItem(R.id.action_send_engraved).setVisible(false)
            }

            // Send original passes false and send engraved passes true; any other item returns
            // false, so the click is left unhandled.
            popupMenu.setOnMenuItemClickListener(PopupMenu.OnMenuItemClickListener { item ->
                when (item.getItemId()) {
                    R.id.action_send_original -> listener?.onSendRequested(false, media)
                    R.id.action_send_engraved -> listener?.onSendRequested(true, media)
                    R.id.action_delete -> listener?.onDeleteRequested(media)
                    else -> return@OnMenuItemClickListener false
                }

                true
            })

            popupMenu.show()
        }
    }

}
