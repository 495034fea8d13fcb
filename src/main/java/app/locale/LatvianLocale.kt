/*
 * Latvian entry, locale "lv", supplying its name string and flag drawable resource ids.
 */
package app.locale

import ee.almemex.counter.R.drawable as FlagRes
import ee.almemex.counter.R.string as StringRes
import java.util.Locale

class LatvianLocale : AppLocale() {
    override val locale: Locale = Locale("lv")
    override val nameResId: Int = StringRes.latvian
    override val flagResId: Int = FlagRes.latvian
}
