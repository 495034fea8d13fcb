/*
 * German entry using Locale.GERMAN ("de"), so "de-AT" or "de-CH" also equal it.
 */
package app.locale

import ee.almemex.counter.R.drawable as FlagRes
import ee.almemex.counter.R.string as StringRes
import java.util.Locale

class GermanLocale : AppLocale() {
    override val locale: Locale = Locale.GERMAN
    override val nameResId: Int = StringRes.german
    override val flagResId: Int = FlagRes.german
}
