/*
 * Resolves a feature's state by asking providers in ascending version order and taking the value
 * of the first one that overrides it, or else the feature's default.
 */
package feature

object FeatureRegistry {
    class ProviderComparator : Comparator<FeatureProvider> {
        override fun compare(firstValue: FeatureProvider, secondValue: FeatureProvider): Int {
            return compareValues(firstValue.getVersion(), secondValue.getVersion())
        }
    }

    private var providers: List<FeatureProvider> = emptyList()
    private var sortedProviders: List<FeatureProvider> = emptyList()
    private var fallbackProvider: NullFeatureProvider? = null

    private fun sortProviders() {
        // Lower versions win. If SharedPrefsFeatureProvider (3) and OverrideFeatureProvider (4)
        // both override a feature, the version 3 value is returned, and sortedWith keeps insertion
        // order for equal versions.
        sortedProviders = (providers + listOfNotNull(fallbackProvider)).sortedWith(ProviderComparator())
    }

    fun setExtraProviders(providerList: List<FeatureProvider>) {
        val newProviders = ArrayList<FeatureProvider>()
        // This provider is always placed first, so it is present whatever list the caller passes.
        newProviders.add(SharedPrefsFeatureProvider)
        newProviders.addAll(providerList)
        providers = newProviders
        sortProviders()
    }

    fun isFeatureEnabled(feature: Feature): Boolean {
        val value: Boolean? = sortedProviders.firstOrNull { provider -> provider.isOverridden(feature) }?.getValue(feature)
        return value ?: feature.isEnabledByDefault()
    }

    fun onFallbackChanged(provider: NullFeatureProvider?) {
        fallbackProvider = provider
        sortProviders()
    }
}
