/*
 * Holds app-wide services in one object: init builds it from the Dagger component and stores it in
 * instance, and after that get or instance returns it from anywhere. Services taken from the
 * component are fetched once, when the object is built. The account store, locale manager and
 * number formatter are created here, and the three string properties are read from resources on
 * every access.
 */
package app.tools

import android.content.Context
import app.cull.DetectionRepository
import app.cull.MeasurementRepository
import app.format.NumberFormatter
import app.locale.LocaleManager
import app.measure.AccountStore
import app.measure.PrefsAccountStore
import app.measure.PrefsSource
import app.measure.WoodDataSeeder
import ee.almemex.counter.R

/**
 * The app's service locator: built once from the Dagger component when the app starts, it hands
 * out what the screens and tasks ask for.
 */
class AppComponent private constructor(component: di.AppComponent) {
    val context: Context = component.context()
    val sharedPreferencesBase: PrefsSource = component.prefsSource()
    val accountStore: AccountStore = PrefsAccountStore(sharedPreferencesBase)
    val measurementRepository: MeasurementRepository = component.measurementRepository()
    val detectionRepository: DetectionRepository = component.detectionRepository()
    val localeSupplier: LocaleSupplier = component.localeSupplier()

    val localeManager = LocaleManager(WoodDataSeeder())
    val numberFormatter = NumberFormatter()

    /** The server's address, a setting in the app's resources. */
    val baseUrl: String get() = context.getString(R.string.base_url)

    /** Told to the server with every request. */
    val appType: String get() = context.getString(R.string.app_type)

    /** Ends the device id, so that builds of other kinds tell their devices apart. */
    val suffix: String get() = context.getString(R.string.device_id_suffix)

    /**
     * init must run before the first get or read of instance, which otherwise throws
     * UninitializedPropertyAccessException. A second init replaces the object, while earlier
     * holders keep the old one.
     */
    companion object {
        @JvmStatic
        lateinit var instance: AppComponent
            private set

        @JvmStatic
        fun init(component: di.AppComponent) {
            instance = AppComponent(component)
        }

        @JvmStatic
        fun get(): AppComponent = instance
    }
}
