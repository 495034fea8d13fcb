/*
 * Iterates first, first+step and so on up to and including last. hasNext starts false when step
 * points away from last.
 */
package app.ranges

internal class IntProgressionIterator(first: Int, last: Int, private val step: Int) : IntIterator() {
    private val last = last
    private var hasNext: Boolean = if (step > 0) first <= last else first >= last
    private var next = if (hasNext) first else this.last

    override fun hasNext(): Boolean = hasNext

    override fun nextInt(): Int {
        val value = next
        // Reaching last clears hasNext. For example, first 1, last 5 and step 2 yield 1, 3 and 5.
        if (value == last) {
            if (!hasNext) {
                throw NoSuchElementException()

            }
            hasNext = false
        } else {
            next += step
        }
        return value
    }

}
