/*
 * Builds descending progressions and half-open ranges from Ints, and clamps values to bounds.
 */
package app.ranges

infix fun Int.downTo(to: Int): IntProgression {
    return IntProgression.fromClosedRange(this, to, -1)
}

public operator fun Int.rangeUntil(end: Int): IntRange {
    // end - 1 would overflow at Int.MIN_VALUE, so that end returns the empty range. For example, 3
    // rangeUntil 7 gives 3..6.
    if (end <= Int.MIN_VALUE) return IntRange.EMPTY
    return IntRange(this, end - 1)
}

fun Int.coerceAtLeast(minimumValue: Int): Int {
    return if (this < minimumValue) minimumValue else this
}

fun Int.coerceAtMost(maximumValue: Int): Int {
    return if (this > maximumValue) maximumValue else this
}

fun Int.coerceIn(minimumValue: Int, maximumValue: Int): Int {
    // With bounds 0 and 10, 12 becomes 10 and -4 becomes 0. Reversed bounds throw.
    if (minimumValue > maximumValue) throw IllegalArgumentException("Cannot coerce value to an empty range: maximum $maximumValue is less than minimum $minimumValue.")
    return when {
        this < minimumValue -> minimumValue
        this > maximumValue -> maximumValue
        else -> this
    }
}
