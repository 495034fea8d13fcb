package app.locale

import app.view.FlagRes
import app.view.StringRes
import java.util.Locale

class PortugueseLocale : AppLocale() {
    /**
     * Language only, so both pt-PT and pt-BR match this locale.
     */
    override val locale: Locale = Locale("pt")
    override val nameResId: Int = StringRes.portuguese
    override val flagResId: Int = FlagRes.portuguese
}
