/*
 * Polish entry, locale "pl", supplying its name string and flag drawable resource ids.
 */
package app.locale

import ee.almemex.counter.R.drawable as FlagRes
import ee.almemex.counter.R.string as StringRes
import java.util.Locale

class PolishLocale : AppLocale() {
    override val locale: Locale = Locale("pl")
    override val nameResId: Int = StringRes.polish
    override val flagResId: Int = FlagRes.polish
}
