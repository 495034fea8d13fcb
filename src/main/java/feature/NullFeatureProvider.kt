/*
 * Placeholder provider that overrides nothing, so FeatureRegistry skips it and the defaults apply.
 */
package feature

class NullFeatureProvider : FeatureProvider {
    override fun isOverridden(feature: Feature): Boolean {
        return false
    }

    override fun getValue(feature: Feature): Boolean {
        return false
    }

    override fun getVersion(): Int {
        return 0
    }
}
