/*
 * Portuguese entry, locale "pt"; equality ignores region, so "pt-BR" also matches it.
 */
package app.locale

import ee.almemex.counter.R.drawable as FlagRes
import ee.almemex.counter.R.string as StringRes
import java.util.Locale

class PortugueseLocale : AppLocale() {
    override val locale: Locale = Locale("pt")
    override val nameResId: Int = StringRes.portuguese
    override val flagResId: Int = FlagRes.portuguese
}
