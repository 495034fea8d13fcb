/*
 * Georgian entry, locale "ka", supplying its name string and flag drawable resource ids.
 */
package app.locale

import ee.almemex.counter.R.drawable as FlagRes
import ee.almemex.counter.R.string as StringRes
import java.util.Locale

class GeorgianLocale : AppLocale() {
    override val locale: Locale = Locale("ka")
    override val nameResId: Int = StringRes.georgian
    override val flagResId: Int = FlagRes.georgian
}
