/*
 * Wraps the Intercom SDK. init registers the device id as the user and hides the chat launcher,
 * the show and hide methods toggle the launcher, and updateUserAttributes marks the user as
 * registered. init, hideLauncher and showLauncher return early below Lollipop.
 */
package app.measure

import android.app.Application
import android.os.Build
import io.intercom.android.sdk.Intercom
import io.intercom.android.sdk.UserAttributes
import io.intercom.android.sdk.identity.Registration

/** Wrapper around the Intercom SDK. */
object IntercomManager {

    @JvmStatic
    fun init(application: Application) {
        if (!isIntercomSupported()) {
            return
        }
        val intercomAppId = "YOUR_INTERCOM_APP_ID"
        val intercomSdkAndroidKey = "YOUR_INTERCOM_API_KEY"
        Intercom.initialize(application, intercomSdkAndroidKey, intercomAppId)
        Intercom.client().setLauncherVisibility(Intercom.Visibility.GONE)
        val deviceId = DeviceUtils.getDeviceId(application)
        // Identifies the user by the same device id that ErrorReporter sets on its events.
        Intercom.client().registerIdentifiedUser(Registration.create().withUserId(deviceId))
    }

    @JvmStatic
    fun hideLauncher() {
        if (!isIntercomSupported()) {
            return
        }
        Intercom.client().setLauncherVisibility(Intercom.Visibility.GONE)
    }

    @JvmStatic
    fun showLauncher() {
        if (!isIntercomSupported()) {
            return
        }
        Intercom.client().setLauncherVisibility(Intercom.Visibility.VISIBLE)
    }

    @JvmStatic
    fun updateUserAttributes(email: String?, isNew: Boolean) {
        // is_registered is always set to true; the email is added only when it is non-null.
        var attributesBuilder = UserAttributes.Builder()
            .withCustomAttribute("is_registered", true)
            .withCustomAttribute("is_new_user", isNew)
        if (email != null) {
            attributesBuilder = attributesBuilder.withEmail(email)
        }
        val attributes = attributesBuilder.build()
        Intercom.client().updateUser(attributes)
    }

    fun isIntercomSupported(): Boolean {
        // Lollipop is API level 21.
        return DeviceUtils.getApiLevel() >= Build.VERSION_CODES.LOLLIPOP
    }
}
