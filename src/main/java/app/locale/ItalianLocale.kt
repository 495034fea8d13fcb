/*
 * Italian entry using Locale.ITALIAN ("it"), with the name string and flag drawable for it.
 */
package app.locale

import ee.almemex.counter.R.drawable as FlagRes
import ee.almemex.counter.R.string as StringRes
import java.util.Locale

class ItalianLocale : AppLocale() {
    override val locale: Locale = Locale.ITALIAN
    override val nameResId: Int = StringRes.italian
    override val flagResId: Int = FlagRes.italian
}
