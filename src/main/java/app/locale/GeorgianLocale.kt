package app.locale

import app.view.FlagRes
import app.view.StringRes
import java.util.Locale

class GeorgianLocale : AppLocale() {
    /**
     * Language only, so any Georgian system locale maps to this one.
     */
    override val locale: Locale = Locale("ka")
    override val nameResId: Int = StringRes.georgian
    override val flagResId: Int = FlagRes.georgian
}
