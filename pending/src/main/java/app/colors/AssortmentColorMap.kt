package app.colors

import app.tools.AppComponent

class AssortmentColorMap(valueGroupId: Int) {
    private var indices: Map<Int, Int>? = null

    init {
        // without a profile the indices stay null, so every color falls back to green
        AppComponent.get().repositories().valueGroup(valueGroupId)?.let { profile ->
            val map = HashMap<Int, Int>()
            for (assortmentId in profile.assortmentIds.asIterable()) {
                // A repeated id is overwritten with the current size, e.g. ids 7, 9, 7 give 7→2
                // and 9→1.
                map[assortmentId] = map.size
            }
            indices = map
        }
    }

    fun colorFor(purposeValueId: Int?): Int {
        return ColorPalette.colorFor(indices, purposeValueId)
    }
}
