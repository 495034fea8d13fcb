/*
 * Wraps AndroidX doAfterTextChanged so callers pass a no-argument action and never see the changed
 * text.
 */
package app.measure

import android.widget.EditText
import androidx.core.widget.doAfterTextChanged

object TextChangeHelper {
    /** Runs the action after each change of the field's text. */
    fun addTextChangedAction(field: EditText, action: () -> Unit) {
        field.doAfterTextChanged { action() }
    }
}
