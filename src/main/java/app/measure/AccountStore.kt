package app.measure

import android.content.Context

/**
 * Contract for storing accounts. Registration returns the new account id, and callers can list ids
 * and get or set the active one.
 */
interface AccountStore {

    fun registerAccountLegacy(
        context: Context,
        authToken: String?,
        email: String?,
        userName: String?,
        companyName: String?,
        isPersonal: Boolean
    ): Int

    /**
     * Takes the same values as the legacy form, plus a country.
     */
    fun registerAccount(context: Context, authToken: String?, email: String?, userName: String?, companyName: String?, isPersonal: Boolean, country: String?): Int

    fun getAccountIds(context: Context): List<Int>

    fun setActiveAccountId(context: Context, accountId: Int)

    fun getActiveAccountId(context: Context): Int

}
