/*
 * Runs a two-step registration screen in a full-screen FrameLayout that holds both a new-account
 * fragment and a connect-account dialog fragment at once, showing one and hiding the other. The
 * fragments are created or found in setupFragments, which must run before any step is shown,
 * because both show methods dereference them with !!. The current step is saved to the state
 * bundle and re-applied on recreation. On a fresh start, a "company_passphrase" intent extra opens
 * the connect step pre-filled. Success on either path sets RESULT_OK and finishes.
 */
package ee.almemex.registration

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import app.capture.ui.BaseActivity
import app.dialogs.AlertDialogs
import app.measure.IntercomManager
import app.measure.SoftKeyboardResizer
import app.signup.RegistrationFlowFragment
import app.signup.RegistrationFormDialog
import ee.almemex.counter.R

class RegistrationActivity : BaseActivity() {

    private lateinit var rootLayout: FrameLayout

    private var newAccountFragment: RegistrationFlowFragment? = null
    private var connectFragment: RegistrationFormDialog? = null

    // 0 = new account step, 1 = connect account step
    private var currentStep = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Window features must be requested before setContentView, so this call stays ahead of it.
        requestWindowFeature(Window.FEATURE_NO_TITLE)

        rootLayout = FrameLayout(this).also {
            it.id = R.id.layout_registration_root
            it.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }
        setContentView(rootLayout)

        // Setting up soft keyboard resizer (window has no action bar!)
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        SoftKeyboardResizer.assistActivity(this)

        // Adding the fragments
        setupFragments()

        // After recreation the fragments already exist, so only the saved step's show/hide state
        // has to be re-applied.
        if (savedInstanceState != null) {
            restoreStep(savedInstanceState)
        }

        // Showing the initial step
        if (savedInstanceState == null) {
            // The extra's presence selects the connect step, and its value is passed on as the
            // passphrase to pre-fill.
            if (intent.hasExtra("company_passphrase")) {
                showConnectFragment(true, intent.getStringExtra("company_passphrase"))
            } else {
                showNewAccountFragment()
            }
        }
    }

    /**
     * The launcher is shown only while this screen is in the foreground and is hidden again in
     * onPause.
     */
    override fun onResume() {
        IntercomManager.showLauncher()
        super.onResume()
    }

    override fun onPause() {
        IntercomManager.hideLauncher()
        super.onPause()
    }

    private fun setupFragments() {
        val fm = supportFragmentManager

        // findFragmentByTag reuses a fragment the FragmentManager already restored, so a recreated
        // activity does not add a second copy. commitNow makes a new fragment attached before any
        // show/hide runs. The listener is set again each time because it belongs to the new
        // activity instance.
        if (newAccountFragment == null) {
            newAccountFragment = fm
                .findFragmentByTag("new_account") as RegistrationFlowFragment? ?:
                    RegistrationFlowFragment().apply {
                        fm.beginTransaction().add(
                            rootLayout.id,
                            this,
                            "new_account"
                        ).commitNow()
                    }

            newAccountFragment!!.setStepListener(NewAccountListener())
        }

        if (connectFragment == null) {
            connectFragment = fm
                .findFragmentByTag("connect_account") as RegistrationFormDialog? ?:
                    RegistrationFormDialog().apply {

                        // Extra parameter for dialog
                        val args = Bundle().apply {
                            putBoolean("is_first_account", true)
                        }
                        arguments = args
                        connectFragment = this

                        // Adding the fragment itself
                        fm.beginTransaction().add(
                            rootLayout.id,
                            this,
                            "connect_account"
                        ).commitNow()
                    }

            connectFragment!!.setFormListeners(ConnectListener())
        }
    }

    /**
     * getInt returns 0 when the key is missing, which falls to the new-account step. Only 0 and 1
     * are valid; any other value throws.
     */
    private fun restoreStep(b: Bundle) {
        when (b.getInt("current_step")) {
            0 -> showNewAccountFragment()
            1 -> showConnectFragment(false)
            else -> {
                throw IllegalStateException("Invalid current step")
            }
        }
    }

    override fun onBackPressed() {
        // From the connect step, back returns to the new-account step and is consumed. Otherwise
        // the fragment decides, and if it returns false the default back handling runs.
        val handled = when (currentStep) {
            1 -> {
                showNewAccountFragment()
                true
            }

            else -> {
                newAccountFragment!!.onBackPressed()
            }
       }
       if (!handled) {
            super.onBackPressed()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt("current_step", currentStep)
        super.onSaveInstanceState(outState)
    }

    /**
     * When prefillField is true, passphrase must be non-null or the !! throws. The passphrase is
     * set only after the transaction has been committed.
     */
    private fun showConnectFragment(prefillField: Boolean, passphrase: String? = null) {
        supportFragmentManager.beginTransaction().run {
            hide(newAccountFragment!!)
            show(connectFragment!!)
            commitNow()

            if (prefillField) {
                connectFragment!!.setPassphrase(passphrase!!)
            }
        }
        // currentStep is the value onSaveInstanceState writes out, so it must match the fragment
        // that is visible.
        currentStep = 1
    }

    private fun showNewAccountFragment() {
        supportFragmentManager.beginTransaction().run {
            show(newAccountFragment!!)
            hide(connectFragment!!)
            commitNow()
        }
        currentStep = 0
    }

    /* Listener interface for the new account fragment */
    private inner class NewAccountListener: RegistrationFlowFragment.StepListener {

        override fun onRegistrationFailed(error: String) {
        }

        /**
         * Cancelling the new-account flow moves to the connect step with an empty field.
         */
        override fun onCancel() {
            showConnectFragment(false)
        }

        override fun onRegistered() {
            // A most simple success alert
            AlertDialogs.createMessageDialog(
                this@RegistrationActivity,
                R.string.registration_alert_account_created,
                true
            ).also {
                // The result is set and the activity finished only when the success message is
                // dismissed, so the user sees it first.
                it.setOnDismissListener { _ ->
                    setResult(Activity.RESULT_OK, Intent())
                    finish()
                }
                it.show()
            }
        }
    }

    /* Listeners interface for the connect fragment dialog */
    private inner class ConnectListener: RegistrationFormDialog.FormListeners {

        override fun onCreateNewAccount() {
            showNewAccountFragment()
        }

        override fun onSubmit(form: RegistrationFormDialog.FormData) {
        }

        override fun onServerError(createAccountClicked: Boolean, msg: String) {
        }

        /**
         * A connect success ends the screen at once with RESULT_OK and an empty Intent.
         */
        override fun onSuccess(createAccountClicked: Boolean) {
            // Finishing execution
            setResult(Activity.RESULT_OK, Intent())
            finish()
        }
    }
}
