/*
 * Wraps Bugsnag. init starts the client once with app version, device id and installer metadata,
 * and registers a hook that runs before each event is sent; the other methods forward breadcrumbs
 * and throwables to Bugsnag.
 */
package app.measure

import android.content.Context
import app.debug.DebugLogs
import com.bugsnag.android.BreadcrumbType
import com.bugsnag.android.Bugsnag
import com.bugsnag.android.Configuration
import com.bugsnag.android.Event

object ErrorReporter {

    @JvmStatic
    fun init(context: Context) {
        // Checks for a running client first, so a repeated init does not start a second one.
        if (!isBugsnagStarted()) {
            val config = Configuration.load(context)
            config.setAppVersion(DeviceUtils.getVersionCode(context).toString())
            config.setMaxBreadcrumbs(35)
            config.setUser(DeviceUtils.getDeviceId(context), null, null)

            val installerPackage = DeviceUtils.getInstallerPackage(context)
            config.addMetadata("App", "installer", installerPackage ?: "null")
            Bugsnag.start(context, config)

            Bugsnag.addOnError { event -> onBeforeSend(context, event) }
        }
    }

    @JvmStatic
    private fun onBeforeSend(context: Context, event: Event): Boolean {
        if (event.isUnhandled) {
            DebugLogs.saveCrashLog(context)
        }
        event.device.id = DeviceUtils.getDeviceId(context)
        return shouldReport(context)
    }

    private fun shouldReport(context: Context): Boolean {
        // reports in either case
        return if (DeviceUtils.isUsbConnected(context)) {
            true
        } else {
            true
        }
    }

    private fun isBugsnagStarted(): Boolean {
        // getClient throws IllegalStateException before Bugsnag has started, which is read here as
        // not started.
        try {
            Bugsnag.getClient()
            return true
        } catch (e: IllegalStateException) {
            return false
        }
    }

    fun logBreadcrumb(name: String, type: BreadcrumbType, metadata: Map<String, Any> = HashMap()) {
        Bugsnag.leaveBreadcrumb(name, metadata, type)
    }

    @JvmStatic
    fun logThrowable(t: Throwable) {
        Bugsnag.notify(t)
    }

    @JvmStatic
    @Suppress("MemberVisibilityCanBePrivate")
    fun reportException(exception: Exception, message: String? = null) {
        // With a message, the exception is wrapped in a RuntimeException as its cause; without one
        // it is sent unchanged.
        val e = if (message != null) {
            RuntimeException(message, exception)
        } else {
            exception
        }
        logThrowable(e)
    }

    @JvmStatic
    fun logException(exception: Exception) {
        // Passes null explicitly, which selects the two-argument overload; a one-argument call
        // here would pick this function again.
        logException(exception, null)
    }

    @JvmStatic
    fun logException(exception: Exception, message: String? = null) {
        reportException(exception, message)
    }
}
