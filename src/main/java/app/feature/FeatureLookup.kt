/*
 * Turns numeric feature codes into Feature values using a fixed table. featuresFor walks the given
 * codes in order and looks each one up in featureMap, which holds UiFeature and AppFeature entries
 * together under the shared Feature type.
 */
package app.feature

import feature.AppFeature
import feature.Feature
import feature.UiFeature

object FeatureLookup {

    /**
     * Each code maps to exactly one feature. Codes 1 to 38 have no entry for 5, 9, 15, 17, 19, 20,
     * 32 and 33, and any code without an entry is left out of the result.
     */
    private val featureMap: Map<Int, Feature> = mapOf(
        Pair(1, UiFeature.LOG_ASSORTMENT),
        Pair(3, UiFeature.DITCH),
        Pair(2, UiFeature.SETTINGS_FROM_MEASUREMENT),
        Pair(6, UiFeature.DEFAULT_HINTS),
        Pair(7, UiFeature.CAPTURE_MODE_POPUP),
        Pair(8, UiFeature.HELP_HINTS),
        Pair(11, UiFeature.SETTINGS_ADVANCED_FIELDS),
        Pair(12, UiFeature.AUTOMATIC_SYNC),
        Pair(13, UiFeature.GPS_DIALOG),
        Pair(14, UiFeature.PANO_ALIGN_SUCCESS_ALERT),
        Pair(28, UiFeature.FILTER_LOGS),
        Pair(34, UiFeature.CHANGE_REF_TYPE),
        Pair(35, UiFeature.CHANGE_AUTO_CONTOUR_CHECKBOX),

        Pair(4, AppFeature.PANO_CAPTURE),
        Pair(10, AppFeature.DIAMETER_PROFILE),
        Pair(16, AppFeature.LOADING_ALGORITHM),
        Pair(18, AppFeature.WEIGHT_FIELD),
        Pair(21, AppFeature.SAP_FORMULAS),
        Pair(22, AppFeature.ONTARIO_WITH_TAPER),
        Pair(23, AppFeature.SHOW_LOG_VOLUMES),
        Pair(24, AppFeature.MULTIPLE_ACCOUNTS),
        Pair(25, AppFeature.COPY_DB),
        Pair(26, AppFeature.QR_DETECTION),
        Pair(27, AppFeature.PANO_PORTRAIT),
        Pair(29, AppFeature.CLEAR_ALL_LOGS),
        Pair(30, AppFeature.SLOVENIAN_FORMULA),
        Pair(31, AppFeature.QR_REF),
        Pair(36, AppFeature.CUSTOM_FIELDS),
        Pair(37, AppFeature.PILE_WITH_CULLS),

        Pair(38, AppFeature.AVERAGE_HEIGHT_LINE)
    )


    /**
     * Keeps the input order and any duplicates. For example, [4, 99, 4] gives [PANO_CAPTURE,
     * PANO_CAPTURE], because 99 is skipped without error. An empty list gives an empty list.
     */
    fun featuresFor(featureCodes: List<Int>): List<Feature> {
        val features: MutableList<Feature> = ArrayList()
        for (featureCode in featureCodes) {
            val feature: Feature? = featureMap[featureCode]
            if (feature != null) {
                features.add(feature)
            }
        }
        return features
    }
}
