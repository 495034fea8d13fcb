/*
 * Spanish entry, locale "es"; equality ignores region, so "es-MX" also matches it.
 */
package app.locale

import ee.almemex.counter.R.drawable as FlagRes
import ee.almemex.counter.R.string as StringRes
import java.util.Locale

class SpanishLocale : AppLocale() {
    override val locale: Locale = Locale("es")
    override val nameResId: Int = StringRes.spanish
    override val flagResId: Int = FlagRes.spanish
}
