/*
 * Formats through a new DecimalFormat on each call. Pattern 0.00 turns 3.14159 into 3.14, or 3,14
 * with a comma separator.
 */
package app.format

import java.text.DecimalFormat

sealed class FormatStyle {
    object DECIMAL : FormatStyle()
}

class NumberFormatter {
    /** The value in the DecimalFormat pattern, with the device's decimal separator. */
    fun format(value: Double, style: FormatStyle, pattern: String): String = DecimalFormat(pattern).format(value)
}
