package app.measure

import android.content.Context
import app.debug.DebugLogs
import com.bugsnag.android.BreadcrumbType

object ErrorReporter {

    /**
     * Safe to call repeatedly: configuration and start run only while the client is not yet
     * started.
     */
    @JvmStatic
    fun init(context: Context) {
        if (!isBugsnagStarted()) {
            val config = com.bugsnag.android.p_2.y(context)
            config.B(DeviceUtils.getVersionCode(context).toString())
            config.K(35)
            config.Q(DeviceUtils.getDeviceId(context), null, null)

            // A null installer is sent as the text "null", so the field is always present.
            val installerPackage = DeviceUtils.getInstallerPackage(context)
            config.a("App", "installer", installerPackage ?: "null")
            com.bugsnag.android.i_2.f(context, config)

            // The before-send hook is registered only on the first init, right after start.
            com.bugsnag.android.i_2.a { event -> onBeforeSend(context, event) }
        }
    }

    /**
     * Runs for every outgoing event; a false return would drop the event, and shouldReport always
     * returns true.
     */
    @JvmStatic
    private fun onBeforeSend(context: Context, event: com.bugsnag.android.l0_2): Boolean {
        if (event.i()) {
            DebugLogs.saveCrashLog(context)
        }
        event.e().l(DeviceUtils.getDeviceId(context))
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
        // The started state is probed by catching IllegalStateException; any other exception
        // propagates.
        try {
            com.bugsnag.android.i_2.b()
            return true
        } catch (e: IllegalStateException) {
            return false
        }
    }

    /**
     * metadata defaults to an empty map.
     */
    fun logBreadcrumb(name: String, type: BreadcrumbType, metadata: Map<String, Any> = HashMap()) {
        com.bugsnag.android.i_2.c(name, metadata, type)
    }

    @JvmStatic
    fun logThrowable(t: Throwable) {
        com.bugsnag.android.i_2.e(t)
    }

    @JvmStatic
    @Suppress("MemberVisibilityCanBePrivate")
    fun reportException(exception: Exception, message: String? = null) {
        // With a message, the original becomes the cause and the reported type is
        // RuntimeException.
        val e = if (message != null) {
            RuntimeException(message, exception)
        } else {
            exception
        }
        logThrowable(e)
    }

    @JvmStatic
    fun logException(exception: Exception) {
        logException(exception, null)
    }

    @JvmStatic
    fun logException(exception: Exception, message: String? = null) {
        reportException(exception, message)
    }
}
