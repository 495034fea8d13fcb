/*
 * Declares a single seed call that receives a Context to do its work.
 */
package app.tools

import android.content.Context

/** Fills or renames the database's built-in rows for the device's language. */
interface DataSeeder {
    fun seed(context: Context)
}
