package app.locale

import app.view.FlagRes
import app.view.StringRes
import java.util.Locale

class ChineseLocale : AppLocale() {
    /**
     * A country is set here, but equality still checks only "zh".
     */
    override val locale: Locale = Locale("zh", "CN")
    override val nameResId: Int = StringRes.chinese
    override val flagResId: Int = FlagRes.chinese
}
