/*
 * Single-argument function type that maps a P1 value to R.
 */
package function

interface Function<P1, R> {
    fun invoke(param1: P1): R
}
