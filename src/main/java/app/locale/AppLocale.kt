/*
 * Base for each supported app language: a subclass supplies its Locale and the resource ids of its
 * name string and flag drawable. Equality compares only the language part, so ChineseLocale
 * (zh-CN) equals the tag "zh-TW".
 */
package app.locale

import java.util.Locale

abstract class AppLocale {

    abstract val flagResId: Int
    abstract val locale: Locale
    abstract val nameResId: Int

    val language: String get() = locale.language

    // Equal to any AppLocale, Locale or language tag with the same language
    override fun equals(other: Any?): Boolean {
        return when (other) {
            is AppLocale -> other.locale.language == this.locale.language
            is Locale -> other.language == this.locale.language
            is String -> Locale.forLanguageTag(other).language == this.locale.language
            else -> false
        }
    }

    override fun hashCode(): Int {
        var result = locale.hashCode()
        result = 31 * result + nameResId
        result = 31 * result + flagResId
        return result
    }
}
