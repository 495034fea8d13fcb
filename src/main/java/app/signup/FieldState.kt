package app.signup

import app.signup.FieldStatus.BLANK
import app.signup.FieldStatus.VALID
import java.io.Serializable

/**
 * Indicates the current state of a form field and its value.
 */
data class FieldState(val value: String?, val validation: FieldStatus) : Serializable {
    val isNotBlank: Boolean get() = validation != BLANK
    /**
     * Only INVALID fails this check.
     */
    val isValidOrBlank: Boolean get() = validation == VALID || validation == BLANK
    val isValid: Boolean get() = validation == VALID
}
