/*
 * Declares where the app's locale list comes from; its entries may be null.
 */
package app.tools

import app.locale.AppLocale

interface LocaleSupplier {
    /**
     * Elements are nullable in this contract, so callers must handle null entries.
     */
    val locales: List<AppLocale?>
}
