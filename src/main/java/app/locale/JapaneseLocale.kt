/*
 * Japanese entry, locale "ja", supplying its name string and flag drawable resource ids.
 */
package app.locale

import ee.almemex.counter.R.drawable as FlagRes
import ee.almemex.counter.R.string as StringRes
import java.util.Locale

class JapaneseLocale : AppLocale() {
    override val locale: Locale = Locale("ja")
    override val nameResId: Int = StringRes.japanese
    override val flagResId: Int = FlagRes.japanese
}
