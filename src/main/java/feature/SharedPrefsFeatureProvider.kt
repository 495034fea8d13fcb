/*
 * Version 3 provider that keeps flags in the current feature SharedPreferences.
 */
package feature

import android.content.SharedPreferences
import app.measure.SharedPrefsProvider as PreferencesHelper
import app.tools.AppComponent

object SharedPrefsFeatureProvider : SharedPrefsProvider {
    private const val VERSION: Int = 3

    override fun getPreferences(): SharedPreferences {
        return PreferencesHelper.getCurrentFeaturePrefs(AppComponent.instance.context)
    }

    override fun getVersion(): Int {
        return VERSION
    }

    fun updateFeatures(enabledKeys: List<String>) {
        val editor = getPreferences().edit()
        // Removing all AppFeature keys first makes any feature missing from the new list fall back
        // to its default.
        for (feature in AppFeature.values()) {
            editor.remove(feature.key)
        }
        for (key in enabledKeys) {
            // Excluded or unknown keys are skipped. For example "panorama" is never written, so
            // PANO_CAPTURE keeps its default.
            if (key !in ExcludedFeatureKeys.getExcludedKeys()) {
                val feature = AppFeature.findByKey(key) ?: continue
                editor.putBoolean(feature.key, true)
            }
        }
        editor.apply()
    }
}
