/*
 * Hindi entry, locale "hi", supplying its name string and flag drawable resource ids.
 */
package app.locale

import ee.almemex.counter.R.drawable as FlagRes
import ee.almemex.counter.R.string as StringRes
import java.util.Locale

class HindiLocale : AppLocale() {
    override val locale: Locale = Locale("hi")
    override val nameResId: Int = StringRes.hindi
    override val flagResId: Int = FlagRes.hindi
}
