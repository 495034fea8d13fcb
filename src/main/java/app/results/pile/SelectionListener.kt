/*
 * Callbacks through which the pile list reports selection changes and row actions; the two Boolean
 * returns decide whether the row becomes activated.
 */
package app.results.pile

import app.timber.model.Measurement

public interface SelectionListener {

    public abstract fun onMeasureRequested(media: Measurement): Boolean

    public abstract fun onDeleteRequested(media: Measurement)

    public abstract fun onSendRequested(requiresMeasurement: Boolean, media: Measurement)

    public abstract fun onSelectionChanged(selected: List<Measurement>)

    public abstract fun onPreviewRequested(media: Measurement): Boolean

}
