package app.locale

import app.view.FlagRes
import app.view.StringRes
import java.util.Locale

class EnglishLocale : AppLocale() {
    /**
     * Locale.ENGLISH has no country, so every English variant matches it.
     */
    override val locale: Locale = Locale.ENGLISH
    override val nameResId: Int = StringRes.english
    override val flagResId: Int = FlagRes.english
}
