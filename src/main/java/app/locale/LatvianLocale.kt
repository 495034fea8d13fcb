package app.locale

import app.view.FlagRes
import app.view.StringRes
import java.util.Locale

class LatvianLocale : AppLocale() {
    /**
     * Language only, so any Latvian system locale maps to this one.
     */
    override val locale: Locale = Locale("lv")
    override val nameResId: Int = StringRes.latvian
    override val flagResId: Int = FlagRes.latvian
}
