package app.measure

import android.content.Context
import android.content.SharedPreferences
import app.tools.AppComponent

/**
 * Static access to preferences for Java and Kotlin callers, delegating to the PrefsSource held by
 * AppComponent. The current-account methods ask the account store for the active id first and then
 * open that account's file.
 */
class SharedPrefsProvider {

    companion object {

        @JvmStatic
        val prefsBase: PrefsSource = AppComponent.instance.sharedPreferencesBase

        @JvmStatic
        fun getCurrentAccountPrefs(context: Context): SharedPreferences {
            val accountId = AppComponent.instance.accountStore.getActiveAccountId(context)
            return prefsBase.getAccountPrefs(context, accountId)
        }

        @JvmStatic
        fun getAccountPrefs(context: Context, accountId: Int): SharedPreferences {
            return prefsBase.getAccountPrefs(context, accountId)
        }

        @JvmStatic
        fun getDefaultPrefs(context: Context): SharedPreferences {
            return prefsBase.getDefaultPrefs(context)
        }

        @JvmStatic
        fun getCurrentFeaturePrefs(context: Context): SharedPreferences {
            val accountId = AppComponent.instance.accountStore.getActiveAccountId(context)
            return prefsBase.getFeaturePrefs(context, accountId)
        }

        @JvmStatic
        fun getFeaturePrefs(context: Context, accountId: Int): SharedPreferences{
            return prefsBase.getFeaturePrefs(context, accountId)
        }
    }
}
