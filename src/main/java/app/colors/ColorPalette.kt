/*
 * Maps a group id to a display colour in two steps. The group's palette index is looked up in the
 * map it is given. That index is then turned into a colour through a fixed table of sixteen
 * entries.
 */
package app.colors

import android.graphics.Color

object ColorPalette {
    fun colorFor(indices: Map<Int, Int>?, groupId: Int?): Int {
        return indexColor(indices, groupId)
    }

    private fun indexColor(indices: Map<Int, Int>?, groupId: Int?): Int {
        return when {
            // A colour is looked up only when both the map and the group are present. A group that
            // is missing from the map gives a null index, and paletteColor turns that into green.
            groupId != null && indices != null -> paletteColor(indices[groupId])
            else -> Color.GREEN
        }
    }

    private fun paletteColor(index: Int?): Int {
        // Index 0, a null index and any index outside 0..15 all give green, so a seventeenth group
        // (index 16) looks the same as the first.
        return when (index) {
            0 -> Color.GREEN
            1 -> Color.parseColor("#a2c2e6")
            2 -> Color.parseColor("#4169e1")
            3 -> Color.parseColor("#f032e6")
            4 -> Color.parseColor("#669990")
            5 -> Color.parseColor("#efd109")
            6 -> Color.parseColor("#bfef45")
            7 -> Color.parseColor("#e6beff")
            8 -> Color.parseColor("#f58231")
            9 -> Color.parseColor("#fabebe")
            10 -> Color.parseColor("#aaffc3")
            11 -> Color.parseColor("#808000")
            12 -> Color.parseColor("#ffd8b1")
            13 -> Color.parseColor("#000075")
            14 -> Color.parseColor("#a9a9a9")
            15 -> Color.parseColor("#ffffff")
            else -> Color.GREEN
        }
    }
}
