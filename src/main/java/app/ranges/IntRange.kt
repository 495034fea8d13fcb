@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.ranges

class IntRange(start: Int, endInclusive: Int) : IntProgression(start, endInclusive, 1) {

    /**
     * All empty ranges are equal whatever their bounds, e.g. 5..1 equals 1..0.
     */
    override fun equals(other: Any?): Boolean = other is IntRange && (isEmpty() && other.isEmpty() ||
            first == other.first && last == other.last)

    /**
     * Every empty range hashes to -1, consistent with equals.
     */
    override fun hashCode(): Int = if (isEmpty()) -1 else 31 * first + last

    override fun isEmpty(): Boolean = first > last

    /**
     * The minimum value in the range.
     */
    val start: Int get() = first

    /**
     * The maximum value in the range.
     */
    val endInclusive: Int get() = last

    override fun toString(): String = "$first..$last"

    /**
     * EMPTY is 1..0 because first > last.
     */
    companion object {
        /** An empty range of values of type Int. */
        val EMPTY: IntRange = IntRange(1, 0)
    }
}
