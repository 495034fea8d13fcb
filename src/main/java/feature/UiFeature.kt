/*
 * Lists interface flags as Feature constants with titles and preference keys. Every constant is
 * enabled by default because none passes the third argument, so FeatureRegistry reports true
 * unless a provider stores false. SharedPrefsFeatureProvider.updateFeatures neither clears nor
 * writes these keys, because it iterates AppFeature only.
 */
package feature

enum class UiFeature(
    private val title: String,
    override val key: String,
    private val enabledByDefault: Boolean = true
) : Feature {
    DITCH("Ditch tool", "ditch"),
    SETTINGS_FROM_MEASUREMENT("Settings from measurement", "settings_from_measurement"),
    DEFAULT_HINTS("Show default hints", "default hints"),
    CAPTURE_MODE_POPUP("Show capture mode popup", "capture_mode_popup"),
    HELP_HINTS("Show help hints", "help_hints"),
    SETTINGS_ADVANCED_FIELDS("Advanced fields in settings", "settings_advanced_fields"),
    AUTOMATIC_SYNC("Automatic sync", "automatic_sync"),
    GPS_DIALOG("GPS dialog", "gps_dialog"),
    PANO_ALIGN_SUCCESS_ALERT("Notify on pano align success", "pano_align_success_alert"),
    CHANGE_REF_TYPE("Change ref type", "change_ref_type"),
    CHANGE_AUTO_CONTOUR_CHECKBOX("Change auto-contour checkbox", "change_auto_contour"),
    LOG_ASSORTMENT("Log assortment and cull", "log_assortment"),
    FILTER_LOGS("Filter logs tool", "filter_logs");

    override fun isEnabledByDefault(): Boolean {
        return enabledByDefault
    }
}
