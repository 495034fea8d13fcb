/*
 * Halves go toward positive infinity, so 2.5 gives 3 but -2.5 gives -2.
 */
package app.math

object Rounding {
    /** To the nearest whole number, halves up. */
    fun round(value: Double): Long = Math.round(value)
}
