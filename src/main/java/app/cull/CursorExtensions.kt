/*
 * Each reader checks isNull first, so a SQL NULL column reads as null instead of a number.
 */
package app.cull

import android.database.Cursor

fun Cursor.getNullableInt(column: Int): Int? = if (isNull(column)) null else getInt(column)
fun Cursor.getNullableLong(column: Int): Long? = if (isNull(column)) null else getLong(column)
fun Cursor.getNullableDouble(column: Int): Double? = if (isNull(column)) null else getDouble(column)
