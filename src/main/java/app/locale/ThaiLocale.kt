/*
 * Thai entry, locale "th", supplying its name string and flag drawable ids.
 */
package app.locale

import ee.almemex.counter.R.drawable as FlagRes
import ee.almemex.counter.R.string as StringRes
import java.util.Locale

class ThaiLocale : AppLocale() {
    override val locale: Locale = Locale("th")
    override val nameResId: Int = StringRes.thai
    override val flagResId: Int = FlagRes.thai
}
