package app.locale

import app.view.FlagRes
import app.view.StringRes
import java.util.Locale

class PolishLocale : AppLocale() {
    /**
     * Language only, so any Polish system locale maps to this one.
     */
    override val locale: Locale = Locale("pl")
    override val nameResId: Int = StringRes.polish
    override val flagResId: Int = FlagRes.polish
}
