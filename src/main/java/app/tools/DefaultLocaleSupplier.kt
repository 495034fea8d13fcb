/*
 * Supplies the app's list of seventeen AppLocale objects, and every read of locales creates each
 * one fresh.
 */
package app.tools

import app.locale.AppLocale
import app.locale.ChineseLocale
import app.locale.EnglishLocale
import app.locale.EstonianLocale
import app.locale.FrenchLocale
import app.locale.GeorgianLocale
import app.locale.GermanLocale
import app.locale.HindiLocale
import app.locale.ItalianLocale
import app.locale.JapaneseLocale
import app.locale.LatvianLocale
import app.locale.LithuanianLocale
import app.locale.PolishLocale
import app.locale.PortugueseLocale
import app.locale.RussianLocale
import app.locale.SlovenianLocale
import app.locale.SpanishLocale
import app.locale.ThaiLocale

/**
 * Implements LocaleSupplier with a non-null element type, so code that holds this class directly
 * needs no null checks. Code typed as LocaleSupplier still sees nullable elements. Comparing
 * entries from two reads with === never matches, since each read builds new objects.
 */
class DefaultLocaleSupplier : LocaleSupplier {
    /**
     * This narrows the element type to non-null AppLocale. The getter builds a new list and new
     * locale instances on every access, so cache the result where identity or cost matters.
     */
    override val locales: List<AppLocale>
        get() {
            // Order is kept as listed, with English at index zero.
            return listOf(
                EnglishLocale(),
                ChineseLocale(),
                GermanLocale(),
                EstonianLocale(),
                SpanishLocale(),
                ItalianLocale(),
                FrenchLocale(),
                LatvianLocale(),
                LithuanianLocale(),
                PolishLocale(),
                PortugueseLocale(),
                RussianLocale(),
                SlovenianLocale(),
                GeorgianLocale(),
                JapaneseLocale(),
                HindiLocale(),
                ThaiLocale()
            )
        }
}
