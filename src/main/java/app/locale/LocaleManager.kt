/*
 * Reads, stores and applies the app's chosen language. The choice is kept in default shared
 * preferences under "locale" as the language's display name, not as a code. getSavedLocale maps
 * that name back by comparing it with each supported locale's name string, and findLocale matches
 * a java Locale by language alone. setLocale updates the resources first, then saves the name,
 * then reseeds data through LocaleManager. wrapContext builds a new context carrying the saved
 * locale.
 */
package app.locale

import android.annotation.SuppressLint
import android.content.Context
import android.content.ContextWrapper
import android.content.res.Resources
import android.os.Build
import android.os.LocaleList
import app.measure.DeviceUtils
import app.measure.SharedPrefsProvider
import app.measure.logDebug
import app.tools.AppComponent
import app.tools.DataSeeder
import app.tools.LocaleSupplier
import ee.almemex.counter.R.string as StringRes
import java.util.Locale

private fun localeSupplier(): LocaleSupplier {
    return AppComponent.instance.localeSupplier
}

/**
 * Null entries from the supplier are dropped. The list order decides which entry a lookup returns
 * first.
 */
fun supportedLocales(): List<AppLocale> {
    return localeSupplier().locales.filterNotNull()
}

/**
 * Reads the device-wide configuration, which the resource updates made in setLocale do not change.
 */
fun getSystemLocale(): AppLocale {
    // From API 24 the configuration holds a locale list, and only its first, preferred entry is
    // used.
    val locale = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        Resources.getSystem().configuration.locales.get(0)
    } else {
        @Suppress("DEPRECATION")
        Resources.getSystem().configuration.locale
    }
    return findLocale(locale)
}

fun fixLocaleIfNeeded(context: Context): Boolean {
    val isSavedLocaleExist = SharedPrefsProvider.getDefaultPrefs(context)
        .contains("locale")

    val current = getCurrentLocale(context)
    val needed = getSavedLocale(context)

    // Without a saved choice nothing changes. The comparison uses AppLocale.equals, so it checks
    // only the language. The result is true only when setLocale has run.
    val isFixNeeded = isSavedLocaleExist && (current != needed)
    logDebug("fixLocaleIfNeeded: current $current,  needed $needed,  isFixNeeded $isFixNeeded")
    if (isFixNeeded) {
        setLocale(context, needed)
    }
    return isFixNeeded
}

fun getCurrentLocale(context: Context): AppLocale {
    val locale = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        context.resources.configuration.locales.get(0)
    } else {
        @Suppress("DEPRECATION")
        context.resources.configuration.locale
    }
    return findLocale(locale)
}

fun getSavedLocale(context: Context): AppLocale {
    val def = context.getString(StringRes.english)
    // The default is the English name in the context's current language. It and any unknown name
    // end up as a supported entry or EnglishLocale.
    val lang = SharedPrefsProvider.getDefaultPrefs(context).getString("locale", def)!!
    return findLocaleByName(context, lang)
}

@SuppressLint("ApplySharedPref")
fun setLocale(context: Context, locale: AppLocale) {
    Locale.setDefault(locale.locale)
    val configuration = context.resources.configuration
    // Changes the existing Configuration of this context's resources in place, through the
    // deprecated locale field and updateConfiguration.
    configuration.locale = locale.locale
    context.resources.updateConfiguration(configuration, context.resources.displayMetrics)

    // The string is read from the resources just updated above
    SharedPrefsProvider.getDefaultPrefs(context)
        .edit()
        .putString("locale", context.getString(StringRes.currentLanguage))
        .commit()

    // Runs after the resources are updated and the choice is saved, so reseeding sees the new
    // language.
    AppComponent.instance.localeManager.applyLocale(context)
}

@SuppressLint("NewApi")
fun wrapContext(context: Context): ContextWrapper {
    val configuration = context.resources.configuration
    val locale = getSavedLocale(context)

    // Both branches change the Configuration taken from context.resources before creating a
    // context from it. From API 24 the process-wide default LocaleList is also replaced.
    val nContext = when {
        DeviceUtils.getApiLevel() >= Build.VERSION_CODES.N -> {
            configuration.setLocale(locale.locale)
            val localeList = LocaleList(locale.locale)
            LocaleList.setDefault(localeList)
            configuration.setLocales(localeList)
            context.createConfigurationContext(configuration)
        }

        DeviceUtils.getApiLevel() >= Build.VERSION_CODES.JELLY_BEAN_MR1 -> {
            configuration.setLocale(locale.locale)
            context.createConfigurationContext(configuration)
        }

        else -> {
            // Callers must check for API 17 or higher first, because lower levels throw here.
            throw RuntimeException("Method should not be called if api version is below 17")
        }
    }

    return ContextWrapper(nContext)
}


/**
 * Each name is resolved through the given context, so the match uses that context's current
 * language strings.
 */
private fun findLocaleByName(context: Context, nameString: String): AppLocale {
    supportedLocales().forEach {
        if (context.getString(it.nameResId) == nameString) {
            return it
        }
    }
    return EnglishLocale()
}

/**
 * Compares through AppLocale.equals with a Locale, so de-AT returns the German entry. With no
 * match it returns EnglishLocale.
 */
fun findLocale(locale: Locale): AppLocale {
    supportedLocales().forEach {
        if (it.equals(locale)) {
            return it
        }
    }
    return EnglishLocale()
}

/**
 * Applies a new language to the app's own data: the built-in wood types and qualities take their
 * names in it.
 */
class LocaleManager(private val seeder: DataSeeder) {
    /**
     * Passes the given context to the injected DataSeeder. setLocale calls this as its last step.
     */
    fun applyLocale(context: Context) = seeder.seed(context)
}
