package app.locale

import app.view.FlagRes
import app.view.StringRes
import java.util.Locale

class HindiLocale : AppLocale() {
    /**
     * Language only, so any Hindi system locale maps to this one.
     */
    override val locale: Locale = Locale("hi")
    override val nameResId: Int = StringRes.hindi
    override val flagResId: Int = FlagRes.hindi
}
