/*
 * Small numeric helpers, which Java calls as static methods of MathUtils.
 */
@file:JvmName("MathUtils")

package app.measure

import android.graphics.PointF
import kotlin.math.floor
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * Non-negative for a positive divisor, e.g. (-1).mod(3) == 2.
 */
fun Int.mod(other: Int) = (this % other + other) % other

fun distance(a: PointF, b: PointF): Float {
    return sqrt(((a.x - b.x).pow(2) + (a.y - b.y).pow(2)))
}

fun Double.roundTo(precision: Int): Double {
    // precision must be 0 to 9 so that 10^precision fits an Int; 1.25.roundTo(1) gives floor(13.0)
    // / 10 = 1.3.
    val shifter = 10.0.pow(precision).toInt()
    // Halves go toward positive infinity, so -1.25.roundTo(1) gives floor(-12.0) / 10 = -1.2.
    return floor(this * shifter + 0.5) / shifter
}

fun Double.toRoundedInt(): Int {
    // Halves round toward positive infinity, and NaN throws.
    return this.roundToInt()
}

/** value kept within [min, max]. */
fun clamp(min: Float, value: Float, max: Float): Float = maxOf(min, minOf(value, max))
