/*
 * Slovenian entry, locale "sl", supplying its name string and flag drawable resource ids.
 */
package app.locale

import ee.almemex.counter.R.drawable as FlagRes
import ee.almemex.counter.R.string as StringRes
import java.util.Locale

class SlovenianLocale : AppLocale() {
    override val locale: Locale = Locale("sl")
    override val nameResId: Int = StringRes.slovenian
    override val flagResId: Int = FlagRes.slovenian
}
