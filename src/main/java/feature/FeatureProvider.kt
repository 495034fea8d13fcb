/*
 * Source of flag values, ranked by its version in FeatureRegistry.
 */
package feature

interface FeatureProvider {
    fun isOverridden(feature: Feature): Boolean

    fun getVersion(): Int

    fun getValue(feature: Feature): Boolean
}
