/*
 * An unchecked error carrying only a message, so throwing it needs no throws clause.
 */
package app.cull

class RepositoryException(message: String) : RuntimeException(message)
