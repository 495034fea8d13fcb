/*
 * Russian entry, locale "ru", supplying its name string and flag drawable resource ids.
 */
package app.locale

import ee.almemex.counter.R.drawable as FlagRes
import ee.almemex.counter.R.string as StringRes
import java.util.Locale

class RussianLocale : AppLocale() {
    override val locale: Locale = Locale("ru")
    override val nameResId: Int = StringRes.russian
    override val flagResId: Int = FlagRes.russian
}
