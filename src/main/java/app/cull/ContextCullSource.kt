/*
 * Looks up RangeItem culls in a lazily loaded list. describe falls back to the localized cull
 * label followed by the id. getOrCreate wraps that text in a new RangeItem. getOpenItems keeps
 * unflagged items that have no min or max limit.
 */
package app.cull

import android.content.Context
import app.timber.model.RangeItem
import ee.almemex.counter.R.string as StringRes

abstract class ContextCullSource(
    private val context: Context,
    lazyCulls: Lazy<List<RangeItem>>

) {
    private val culls: List<RangeItem> by lazyCulls
    fun findById(id: Int): RangeItem? = culls.find { it.id == id }

    fun describe(id: Int): String {
        val cull = findById(id)
        return if (cull != null) {
            cull.name
        } else {
            context.getString(StringRes.cullLabel) + " " + id.toString()
        }
    }

    fun getOrCreate(id: Int): RangeItem? =
        findById(id) ?: RangeItem(id, describe(id))

    fun getOpenItems(): List<RangeItem?> =
        culls.filter { !it.isFlagged() && it.minLimit == null && it.maxLimit == null }
}
