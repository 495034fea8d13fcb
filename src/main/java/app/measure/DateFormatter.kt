/*
 * Uses the device's time zone and a 24-hour clock, and Locale.US keeps the digits Western whatever
 * the device language.
 */
package app.measure

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object DateFormatter {
    /** Local date and time fit for a file name (no ":" or "/"), e.g. "2024-05-31 14.05". */
    fun format(millis: Long): String = SimpleDateFormat("yyyy-MM-dd HH.mm", Locale.US).format(Date(millis))
}
