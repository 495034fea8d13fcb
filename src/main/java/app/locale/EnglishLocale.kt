/*
 * English entry, locale "en"; lookups in LocaleManager return a new one when nothing matches.
 */
package app.locale

import ee.almemex.counter.R.drawable as FlagRes
import ee.almemex.counter.R.string as StringRes
import java.util.Locale

class EnglishLocale : AppLocale() {
    override val locale: Locale = Locale.ENGLISH
    override val nameResId: Int = StringRes.english
    override val flagResId: Int = FlagRes.english
}
