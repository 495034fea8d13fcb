package app.tools

import app.cull.CullSource
import app.timber.model.FlaggedItem

/**
 * Both members throw NotImplementedError, so any call through this source fails at runtime.
 */
class UnimplementedCullSource : CullSource() {
    override fun nameOf(id: Int): String {
        TODO("not implemented")
    }

    override fun items(): List<FlaggedItem> {
        TODO("Not yet implemented")
    }
}
