/*
 * French entry using Locale.FRENCH ("fr"), with the name string and flag drawable for it.
 */
package app.locale

import ee.almemex.counter.R.drawable as FlagRes
import ee.almemex.counter.R.string as StringRes
import java.util.Locale

class FrenchLocale : AppLocale() {
    override val locale: Locale = Locale.FRENCH
    override val nameResId: Int = StringRes.french
    override val flagResId: Int = FlagRes.french
}
