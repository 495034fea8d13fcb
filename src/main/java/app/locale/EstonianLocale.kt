/*
 * Estonian entry, locale "et", supplying its name string and flag drawable resource ids.
 */
package app.locale

import ee.almemex.counter.R.drawable as FlagRes
import ee.almemex.counter.R.string as StringRes
import java.util.Locale

class EstonianLocale : AppLocale() {
    override val locale: Locale = Locale("et")
    override val nameResId: Int = StringRes.estonian
    override val flagResId: Int = FlagRes.estonian
}
