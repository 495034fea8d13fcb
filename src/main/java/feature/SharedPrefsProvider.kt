/*
 * Treats any stored key as an override and returns its stored boolean, or false when the key is
 * absent.
 */
package feature

import android.content.SharedPreferences

interface SharedPrefsProvider : FeatureProvider {
    fun getPreferences(): SharedPreferences

    override fun isOverridden(feature: Feature): Boolean {
        return getPreferences().contains(feature.key)
    }

    override fun getValue(feature: Feature): Boolean {
        return getPreferences().getBoolean(feature.key, false)
    }
}
