package app.locale

import app.view.FlagRes
import app.view.StringRes
import java.util.Locale

class RussianLocale : AppLocale() {
    /**
     * Language only, so any Russian system locale maps to this one.
     */
    override val locale: Locale = Locale("ru")
    override val nameResId: Int = StringRes.russian
    override val flagResId: Int = FlagRes.russian
}
