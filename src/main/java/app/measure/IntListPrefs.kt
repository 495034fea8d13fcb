/*
 * Reads a list of ints stored as a comma-separated string preference, so "3,5" gives [3, 5] and a
 * missing key gives an empty list.
 */
package app.measure

import android.content.SharedPreferences
import java.util.ArrayList
import java.util.StringTokenizer

fun readIntList(prefs: SharedPreferences, key: String): List<Int> {
    return parseIntList(prefs.getString(key, "")!!)
}

private fun parseIntList(str: String): List<Int> {
    val pointsList = ArrayList<Int>()
    // StringTokenizer skips empty tokens, so "1,,2" gives [1, 2].
    val tokenizer = StringTokenizer(str, ",")
    while (tokenizer.hasMoreTokens()) {
        pointsList.add(Integer.parseInt(tokenizer.nextToken()))
    }
    return pointsList
}
