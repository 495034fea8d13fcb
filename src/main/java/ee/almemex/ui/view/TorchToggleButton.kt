/*
 * A plain button that works as a two-state switch: a click flips the private flag through
 * setChecked, which swaps the label and tells the listener only when the state really changes.
 */
package ee.almemex.ui.view

import android.content.Context
import android.util.AttributeSet
import android.widget.Button
import ee.almemex.counter.R

/** The torch switch: a click turns it over, and each change of state goes to the listener. */
class TorchToggleButton(context: Context, attrs: AttributeSet?) : Button(context, attrs) {
    private var checked = false
    private var listener: ((TorchToggleButton, Boolean) -> Unit)? = null

    init {
        // The off label matches the starting unchecked state, and no listener is called at
        // creation.
        setText(R.string.capture_torch_off)
        setOnClickListener { setChecked(!checked) }
    }

    fun setOnCheckedChangeListener(listener: (TorchToggleButton, Boolean) -> Unit) {
        this.listener = listener
    }

    fun setChecked(checked: Boolean) {
        // Setting the current state again does nothing, so the listener never hears a change that
        // did not happen.
        if (this.checked == checked) return
        this.checked = checked
        setText(if (checked) R.string.capture_torch_on else R.string.capture_torch_off)
        listener?.invoke(this, checked)
    }
}
