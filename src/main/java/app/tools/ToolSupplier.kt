package app.tools

import app.locale.AppLocale

interface ToolSupplier {
    /**
     * Elements are nullable in this contract, so callers must handle null entries.
     */
    val tools: List<AppLocale?>
}
