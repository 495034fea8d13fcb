/*
 * Wraps every subclass's base context with wrapContext and runs fixLocaleIfNeeded before
 * FragmentActivity.onCreate, so it acts before saved fragments are restored or the subclass builds
 * its views.
 */
package app.capture.ui

import android.content.Context
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import app.locale.fixLocaleIfNeeded
import app.locale.wrapContext

/**
 * Every screen's base: it shows the app in the language saved in the settings.
 */
open class BaseActivity : FragmentActivity() {

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(wrapContext(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        fixLocaleIfNeeded(this)
        super.onCreate(savedInstanceState)
    }
}
