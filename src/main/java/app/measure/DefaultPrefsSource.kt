/*
 * Supplies SharedPreferences files: the app default file, plus one private account file and one
 * private feature file per account id. Each file name is a prefix followed by the id.
 */
package app.measure

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

class DefaultPrefsSource : PrefsSource {

    private fun getAccountPrefsName(accountId: Int): String {
        // For example, account 0 uses the file "acc_0" and its feature file "feats_0", so the two
        // sets never share a file.
        return "acc_$accountId"
    }

    private fun getFeaturePrefsName(accountId: Int): String {
        return "feats_$accountId"
    }

    override fun getAccountPrefs(context: Context, accountId: Int): SharedPreferences {
        val prefsName = getAccountPrefsName(accountId)
        return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
    }

    override fun getDefaultPrefs(context: Context): SharedPreferences {
        return PreferenceManager.getDefaultSharedPreferences(context)
    }

    override fun getFeaturePrefs(context: Context, accountId: Int): SharedPreferences {
        val prefsName = getFeaturePrefsName(accountId)
        return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
    }
}
