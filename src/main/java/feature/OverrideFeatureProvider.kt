/*
 * Version 4 provider backed by an empty map, so it overrides no feature.
 */
package feature

object OverrideFeatureProvider : FeatureProvider {
    private val overrides: Map<Feature, Boolean> = emptyMap()
    private const val VERSION: Int = 4

    override fun isOverridden(feature: Feature): Boolean {
        return feature in overrides
    }

    override fun getValue(feature: Feature): Boolean {
        // Map.getValue throws for absent keys, so call this only after isOverridden returns true.
        return overrides.getValue(feature)
    }

    override fun getVersion(): Int {
        return VERSION
    }
}
