/*
 * Lithuanian entry, locale "lt", supplying its name string and flag drawable resource ids.
 */
package app.locale

import ee.almemex.counter.R.drawable as FlagRes
import ee.almemex.counter.R.string as StringRes
import java.util.Locale

class LithuanianLocale : AppLocale() {
    override val locale: Locale = Locale("lt")
    override val nameResId: Int = StringRes.lithuanian
    override val flagResId: Int = FlagRes.lithuanian
}
