/*
 * Account store backed by SharedPreferences that holds one account with id 0. Registration writes
 * the account list and country to the default prefs and the account fields to the id-0 account
 * prefs, then updates Intercom; every lookup returns id 0.
 */
package app.measure

import android.content.Context

// only one account per device, with id 0
private const val ONLY_ACCOUNT_ID = 0

internal class PrefsAccountStore(private val prefsBase: PrefsSource) : AccountStore {

    /**
     * The legacy form registers with a null country.
     */
    override fun registerAccountLegacy(
        context: Context,
        authToken: String?,
        email: String?,
        userName: String?,
        companyName: String?,
        isPersonal: Boolean
    ): Int = registerAccount(context, authToken, email, userName, companyName, isPersonal, null)

    override fun registerAccount(context: Context, authToken: String?, email: String?, userName: String?, companyName: String?, isPersonal: Boolean, country: String?): Int {
        // Registration can happen only once: a second call throws IllegalStateException because
        // "accounts" already exists.
        check(!prefsBase.getDefaultPrefs(context).contains("accounts"))
        // save account ids list
        prefsBase.getDefaultPrefs(context).edit()
            .putString("accounts", ONLY_ACCOUNT_ID.toString())
            .putString("reg_country", country)
            .apply()
        // save individual account values
        prefsBase.getAccountPrefs(context, ONLY_ACCOUNT_ID).edit()
            .putBoolean("registered_as_new_account", isPersonal)
            .putBoolean("is_personal", isPersonal)
            .putString("auth_token", authToken)
            .putString("email", email)
            .putString("user_name", userName)
            .putString("company_name", companyName)
            .putInt("registration_version_code", DeviceUtils.getVersionCode(context))
            .apply()
        // isPersonal is passed as Intercom's is_new_user attribute.
        IntercomManager.updateUserAttributes(email, isPersonal)
        // Only personal registrations call ConnectivityHelper.setInitialMeasurements.
        if(isPersonal){
            ConnectivityHelper.setInitialMeasurements(context, 10, 0)
        }
        return ONLY_ACCOUNT_ID
    }

    override fun getAccountIds(context: Context): List<Int> =
        listOf(getActiveAccountId(context))


    override fun setActiveAccountId(context: Context, accountId: Int) {
        // Any id other than 0 throws IllegalArgumentException; nothing is stored.
        require(accountId == ONLY_ACCOUNT_ID)
    }

    override fun getActiveAccountId(context: Context): Int = ONLY_ACCOUNT_ID

}
