package app.locale

import app.view.FlagRes
import app.view.StringRes
import java.util.Locale

class SpanishLocale : AppLocale() {
    /**
     * Language only, so any Spanish regional variant maps to this one.
     */
    override val locale: Locale = Locale("es")
    override val nameResId: Int = StringRes.spanish
    override val flagResId: Int = FlagRes.spanish
}
