/*
 * Lets Kotlin code log debug lines without naming AppLog.
 */
package app.measure

fun logDebug(msg: String) = AppLog.logDebug(msg)
