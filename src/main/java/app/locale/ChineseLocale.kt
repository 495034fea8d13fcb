/*
 * Chinese entry, locale zh-CN; equality ignores the CN region and matches any "zh" locale.
 */
package app.locale

import ee.almemex.counter.R.drawable as FlagRes
import ee.almemex.counter.R.string as StringRes
import java.util.Locale

class ChineseLocale : AppLocale() {
    override val locale: Locale = Locale("zh", "CN")
    override val nameResId: Int = StringRes.chinese
    override val flagResId: Int = FlagRes.chinese
}
