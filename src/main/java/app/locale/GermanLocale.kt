package app.locale

import app.view.FlagRes
import app.view.StringRes
import java.util.Locale

class GermanLocale : AppLocale() {
    /**
     * Locale.GERMAN has no country, so every German variant matches it.
     */
    override val locale: Locale = Locale.GERMAN
    override val nameResId: Int = StringRes.german
    override val flagResId: Int = FlagRes.german
}
