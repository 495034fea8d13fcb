package app.locale

import app.view.FlagRes
import app.view.StringRes
import java.util.Locale

class ItalianLocale : AppLocale() {
    /**
     * Locale.ITALIAN has no country, so every Italian variant matches it.
     */
    override val locale: Locale = Locale.ITALIAN
    override val nameResId: Int = StringRes.italian
    override val flagResId: Int = FlagRes.italian
}
