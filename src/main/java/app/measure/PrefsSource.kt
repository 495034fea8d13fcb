/*
 * Source of SharedPreferences: app-wide defaults plus separate account and feature files keyed by
 * account id.
 */
package app.measure

import android.content.Context
import android.content.SharedPreferences

interface PrefsSource {

    fun getAccountPrefs(context: Context, accountId: Int): SharedPreferences

    fun getDefaultPrefs(context: Context): SharedPreferences

    fun getFeaturePrefs(context: Context, accountId: Int): SharedPreferences

}
