/*
 * Finds a ValueGroup by id, forcing the lazy list on the first lookup.
 */
package app.cull

import app.timber.model.ValueGroup

abstract class LazyItemStore(
    private val items: Lazy<List<ValueGroup>>

) {
    fun findById(id: Int): ValueGroup? = items.value.find { it.id == id }

}
