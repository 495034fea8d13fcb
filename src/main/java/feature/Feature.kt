/*
 * Common contract for feature flags: a lookup key plus a built-in default.
 */
package feature

interface Feature {
    fun isEnabledByDefault(): Boolean

    val key: String
}
