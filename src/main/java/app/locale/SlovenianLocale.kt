package app.locale

import app.view.FlagRes
import app.view.StringRes
import java.util.Locale

class SlovenianLocale : AppLocale() {
    /**
     * Language only, so any Slovenian system locale maps to this one.
     */
    override val locale: Locale = Locale("sl")
    override val nameResId: Int = StringRes.slovenian
    override val flagResId: Int = FlagRes.slovenian
}
