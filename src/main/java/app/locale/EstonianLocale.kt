package app.locale

import app.view.FlagRes
import app.view.StringRes
import java.util.Locale

class EstonianLocale : AppLocale() {
    /**
     * Language only, so any Estonian system locale maps to this one.
     */
    override val locale: Locale = Locale("et")
    override val nameResId: Int = StringRes.estonian
    override val flagResId: Int = FlagRes.estonian
}
