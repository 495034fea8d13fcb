/*
 * The lookup helpers call items() afresh each time. getOrCreate builds a FlaggedItem named by
 * nameOf when no id matches.
 */
package app.cull

import app.timber.model.FlaggedItem

abstract class CullSource {
    abstract fun nameOf(id: Int): String
    abstract fun items(): List<FlaggedItem>
    fun findById(id: Int): FlaggedItem? = items().find { it.id == id }
    fun getOrCreate(id: Int) = findById(id) ?: FlaggedItem(id, nameOf(id))
    fun getOpenItems(): List<FlaggedItem> = items().filter { !it.isFlagged() }
}
