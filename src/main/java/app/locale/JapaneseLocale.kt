package app.locale

import app.view.FlagRes
import app.view.StringRes
import java.util.Locale

class JapaneseLocale : AppLocale() {
    /**
     * Language only, so any Japanese system locale maps to this one.
     */
    override val locale: Locale = Locale("ja")
    override val nameResId: Int = StringRes.japanese
    override val flagResId: Int = FlagRes.japanese
}
