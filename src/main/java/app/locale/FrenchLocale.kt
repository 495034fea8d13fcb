package app.locale

import app.view.FlagRes
import app.view.StringRes
import java.util.Locale

class FrenchLocale : AppLocale() {
    /**
     * Locale.FRENCH has no country, so every French variant matches it.
     */
    override val locale: Locale = Locale.FRENCH
    override val nameResId: Int = StringRes.french
    override val flagResId: Int = FlagRes.french
}
