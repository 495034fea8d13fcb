/*
 * Lists the optional app capabilities as Feature constants, each pairing a display title with the
 * preference key that providers look up, plus a default used when no provider overrides it.
 * Defaults are off unless the third argument is given, and only PANO_CAPTURE passes true.
 * findByKey maps a stored key string back to its constant, which
 * SharedPrefsFeatureProvider.updateFeatures relies on to skip unknown keys.
 */
package feature

enum class AppFeature(
    private val title: String,
    override val key: String,
    private val enabledByDefault: Boolean = false
) : Feature {
    WEIGHT_FIELD("Weight field", "weight"),
    LOADING_ALGORITHM("Loading algorithm tool", "loading_algorithm"),
    SAP_FORMULAS("Sappi formulas", "sappi"),
    ONTARIO_WITH_TAPER("Ontario with taper formula", "ontario_taper"),
    SHOW_LOG_VOLUMES("Show log volumes option", "show_log_volumes"),
    MULTIPLE_ACCOUNTS("Multiple accounts", "multiple_accounts"),
    COPY_DB("Copy database", "copy_db"),
    QR_DETECTION("QR code detection", "qr_code"),
    CLEAR_ALL_LOGS("Clear logs tool", "clear_logs_button"),
    SLOVENIAN_FORMULA("Slovenian formula", "slovenian_formula"),
    CUSTOM_FIELDS("Custom fields", "custom_fields"),
    PILE_WITH_CULLS("Pile with culls measurement type", "pile_with_culls"),
    AVERAGE_HEIGHT_LINE("Draw average height line", "average_height_line"),
    DIAMETER_PROFILE("Diameter profiles", "diameter_profiles"),
    QR_REF("QR as reference", "qr_code_as_ref"),
    PANO_PORTRAIT("Vertical panorama", "pano_portrait"),
    MANUAL_MEASUREMENT("Manual measurement", "manual_measurement"),
    RANDOM_VALIDATION("Random validation", "random_validation"),
    RUMA_METERS("Ruma meters", "ruma_meters"),
    POLISH_INTEGRATION("Polish integration", "polish_integration"),
    REMEMBER_COEF("Remember coef", "remember_coef"),
    HEIGHT_LINES_GROSS_VOLUME("Height lines gross volume", "height_lines_gross_volume"),
    MINIMUM_DIAMETER_DETECTION("Minimum diameter detections", "minimum_diameter_detection"),
    PMT_FORMULA("PMT formula", "formula_pmt"),
    DEVPROM_GOST("Devprom GOST formula", "devprom_gost_formula"),
    HOPPUS_WITH_TAPER("Hoppus with taper", "formula_hoppus_with_taper"),
    GEORGIAN_FORMULA("Georgian formula", "formula_georgian"),
    SPECIES_DETECTION("Species detection", "species_detection"),
    TRUCK_DETECTION("Truck detection", "truck_detection"),
    ADD_CONTAINERS_IN_APP("Add containers in app", "add_containers_in_app"),
    EXTRA_IMAGES("Extra images", "extra_images"),
    DENSITY_TO_TRUCK("Density to truck", "density_to_truck"),
    STERE_MEASUREMENT("Stere measurement", "stere_measurement"),
    LOGISTICS_TRACKING("Logistics tracking", "logistics_tracking"),
    /**
     * The only constant switched on by default, so FeatureRegistry reports it enabled when no
     * provider holds its key.
     */
    PANO_CAPTURE("Panorama capture", "panorama", true);

    override fun isEnabledByDefault(): Boolean {
        return enabledByDefault
    }

    companion object {
        /**
         * Linear scan over all constants that returns the first whose key equals the argument
         * exactly, or null for an unknown or empty string. For example "weight" gives
         * WEIGHT_FIELD, while "Weight" gives null because the match is case-sensitive.
         */
        fun findByKey(key: String): AppFeature? {
            for (feature in AppFeature.values()) {
                if (feature.key == key) {
                    return feature
                }
            }
            return null
        }
    }
}
