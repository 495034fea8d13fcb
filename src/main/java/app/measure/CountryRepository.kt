/*
 * Builds the country list afresh on every call, sorted by display name. Ids are taken before
 * sorting, so they follow ISO code order, not list order.
 */
package app.measure

import app.timber.model.LabeledItem
import java.util.Locale

/** Every ISO 3166 country: id = its place in the ISO list, name in the device language. */
object CountryRepository {
    fun countries(): List<LabeledItem> = Locale.getISOCountries()
        .mapIndexed { i, code -> LabeledItem(i, Locale("", code).displayCountry, code) }
        .sortedBy { it.name }

    fun findByCode(countries: List<LabeledItem>, code: String): LabeledItem? =
        countries.firstOrNull { it.code == code }

    /** Estonia, the app's home country. */
    val defaultCountry: LabeledItem get() = findByCode(countries(), "EE")!!
}
