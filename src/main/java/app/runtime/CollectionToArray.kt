/*
 * Copies a collection's elements into an array while tolerating size changes during iteration. The
 * first form sizes the array from the reported size. It trims the array if fewer elements arrive
 * and grows it by about half if more keep coming. The second form reuses the caller's array when
 * it is large enough, writing null after the last element when room remains. Otherwise it
 * allocates an array of the same component type.
 */
package app.runtime

fun toArray(collection: Collection<*>): Array<Any?> {
    val size = collection.size
    if (size == 0) return EMPTY_ARRAY
    val iterator = collection.iterator()
    if (!iterator.hasNext()) return EMPTY_ARRAY
    var result = arrayOfNulls<Any?>(size)
    var i = 0
    while (true) {
        result[i++] = iterator.next()
        if (i >= result.size) {
            if (!iterator.hasNext()) return result
            // the collection grew meanwhile: enlarge by about half
            var newSize = (i * 3 + 1).ushr(1)
            // When i * 3 + 1 overflows, newSize is not larger than i. The size is then capped just
            // below Int.MAX_VALUE, and an error is thrown if it is already there.
            if (newSize <= i) {
                if (i >= Int.MAX_VALUE - 2) throw OutOfMemoryError()
                newSize = Int.MAX_VALUE - 2
            }
            result = result.copyOf(newSize)
        } else if (!iterator.hasNext()) {
            return result.copyOf(i)
        }
    }
}

fun toArray(collection: Collection<*>, array: Array<Any?>?): Array<Any?> {
    if (array == null) throw NullPointerException()
    val size = collection.size
    if (size == 0) {
        // A null at index 0 tells the caller there are no elements.
        if (array.isNotEmpty()) array[0] = null
        return array
    }
    val iterator = collection.iterator()
    if (!iterator.hasNext()) {
        if (array.isNotEmpty()) array[0] = null
        return array
    }
    // Reflection keeps the runtime element type, so a String array passed in yields a String
    // array.
    var result = if (size <= array.size) array else java.lang.reflect.Array.newInstance(array.javaClass.componentType, size) as Array<Any?>
    var i = 0
    while (true) {
        result[i++] = iterator.next()
        if (i >= result.size) {
            if (!iterator.hasNext()) return result
            // the collection grew meanwhile: enlarge by about half
            var newSize = (i * 3 + 1).ushr(1)
            if (newSize <= i) {
                if (i >= Int.MAX_VALUE - 2) throw OutOfMemoryError()
                newSize = Int.MAX_VALUE - 2
            }
            result = result.copyOf(newSize)
        } else if (!iterator.hasNext()) {
            if (result === array) {
                // The null marks where the copied elements end in the caller's larger array.
                array[i] = null
                return array
            }
            return result.copyOf(i)
        }
    }
}

private val EMPTY_ARRAY = arrayOfNulls<Any?>(0)
