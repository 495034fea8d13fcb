/*
 * Holds keys that SharedPrefsFeatureProvider.updateFeatures refuses to store, even when they
 * arrive in the enabled list.
 */
package feature

object ExcludedFeatureKeys {
    private val EXCLUDED_KEYS: List<String> = listOf(
        "panorama",
        "containers",
        "density",
        "feat_dammix_gost",
        "top_diameter_percentage",
        "pile_height_steps",
        "coef_truck",
        "polish_formula",
        "assortment_to_top"
    )

    fun getExcludedKeys(): List<String> {
        return EXCLUDED_KEYS
    }
}
