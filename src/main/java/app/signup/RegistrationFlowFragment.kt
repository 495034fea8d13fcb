package app.signup

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import app.dialogs.RegisterTask
import app.measure.SharedPrefsProvider
import app.timber.model.LabeledItem
import app.tools.AppComponent
import ee.almemex.counter.R.layout as LayoutIds

/**
 * Root container responsible for hosting the registration flow and its forms.
 */
class RegistrationFlowFragment : Fragment() {
    interface StepListener {
        /**
         * Called when the account was successfully registered.
         */
        fun onRegistered()

        /**
         * Called when registration could not be completed
         *
         * @param message error message of the failed request
         */
        fun onRegistrationFailed(message: String)

        /**
         * Called when the first page asks to leave the registration flow.
         */
        fun onCancel()
    }

    /**
     * Receive notifications of page states so that its callee can get pages validated
     * and handle them appropriately.
     */
    interface PageNavigator {
        /**
         * Invoked when a page was marked as invalid by its corresponding callbacks.
         *
         * @param page id of the page
         * @see RegisterFragment
         */
        fun onPageInvalid(page: Int)

        /**
         * Invoked when a page was marked as valid by its corresponding callbacks.
         *
         * @param page id of the page
         * @see RegisterFragment
         */
        fun onPageValid(page: Int)

        /**
         * Invoked when a page reports an edit through its callbacks.
         *
         * @param page id of the page
         * @see RegisterFragment
         */
        fun onPageBack(page: Int)
    }

    private var page1Fragment: RegisterFragment? = null
    private var page2Fragment: CompanyFormFragment? = null
    private var currentPage: Fragment? = null

    private var page1Data: RegisterFragment.FormData? = null
    private var page2Data: CompanyFormFragment.FormData? = null

    private lateinit var rootLayout: FrameLayout
    private var stepListener: StepListener? = null
    private var navigator: PageNavigator? = null

    /** Current step on the registration flow. */
    private var currentStep = 1

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        rootLayout = inflater.inflate(LayoutIds.fragment_registration_flow, container, false) as FrameLayout
        // Must run before showPage1 or restoreState, since both dereference the page fields with
        // !!.
        addPages()

        // A fresh start shows page 1; otherwise the step and page data come from the bundle.
        if (savedInstanceState == null) {
            showPage1()
        } else {
            restoreState(savedInstanceState)
        }
        return rootLayout
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // These keys must match the ones read in restoreState.
        outState.putInt("current_step", currentStep)
        outState.putSerializable("page_1_data", page1Data)
        outState.putSerializable("page_2_data", page2Data)
        super.onSaveInstanceState(outState)
    }

    /**
     * Handles event fired by [RegisterFragment] and register the form data about to be used
     * on the next registration call.
     */
    private inner class Page1Listener : RegisterFragment.Listener {
        override fun onLoginClicked() {
            stepListener?.onCancel()
        }

        override fun onEdited() {
            // Any edit on page 1 is reported to the navigator as a return to that page.
            navigator?.onPageBack(1)
        }

        override fun onSubmit(formData: RegisterFragment.FormData) {
            if (formData.isValid) {
                // Data is kept only when valid, and must be stored before page 2 can submit.
                page1Data = formData
                showPage2()
                navigator?.onPageValid(1)
            } else navigator?.onPageInvalid(1)
        }
    }

    /**
     * Handles event fired by [CompanyFormFragment] and register the form data about to be used
     * on the next registration call.
     */
    private inner class Page2Listener : CompanyFormFragment.FormListener {
        override fun onUserEdited() {
            navigator?.onPageBack(2)
        }

        override fun onFormSubmitted(formData: CompanyFormFragment.FormData) {
            if (formData.isValid) {
                page2Data = formData
                // page1Data is stored before page 2 is shown and is saved and restored along with
                // the step, so it is set here.
                executeRegistration(page1Data!!, page2Data!!)
                navigator?.onPageValid(2)
            } else navigator?.onPageInvalid(2)
        }
    }

    /**
     * Stores the registered trial account on success and reports the outcome to [stepListener].
     */
    inner class TrialSubmitCallback(private val country: LabeledItem) : RegisterTask.ResultListener {
        override fun onResult(result: Boolean, authToken: String?, email: String?, userName: String?, companyName: String?, error: String?) {
            if (result) {
                val context = AppComponent.get().context
                val accountStore = AppComponent.get().accountStore
                // The trial flag is true, and the country code comes from page 2.
                val accountId = accountStore.registerAccount(context, authToken, email, userName, companyName, true, country.code)
                accountStore.setActiveAccountId(context, accountId)

                SharedPrefsProvider.getDefaultPrefs(context).edit()
                    .putBoolean("registration_completed", true)
                    .apply()
                // The trial flag is written after setActiveAccountId, and only on success.
                SharedPrefsProvider.getCurrentAccountPrefs(context).edit()
                    .putBoolean("registered_trial", true)
                    .apply()

                stepListener?.onRegistered()
            } else stepListener?.onRegistrationFailed(error!!)
        }
    }

    /**
     * Adds and manages any page that should be part of the registration flow.
     */
    private fun addPages() {
        // Pages are looked up by tag first, so after recreation the existing instances are reused
        // rather than added twice. Listeners are attached to whichever instance is found.
        val fm = childFragmentManager

        if (page1Fragment == null) {
            page1Fragment = fm.findFragmentByTag("page1") as RegisterFragment?
            if (page1Fragment == null) {
                page1Fragment = RegisterFragment()
                fm.beginTransaction()
                    .add(rootLayout.id, page1Fragment!!, "page1")
                    .commit()
            }
            page1Fragment!!.setOnSubmitListener(Page1Listener())
        }

        if (page2Fragment == null) {
            page2Fragment = fm.findFragmentByTag("page2") as CompanyFormFragment?
            if (page2Fragment == null) {
                page2Fragment = CompanyFormFragment()
                fm.beginTransaction()
                    .add(rootLayout.id, page2Fragment!!, "page2")
                    .commit()
            }
            page2Fragment!!.setListener(Page2Listener())
        }
    }

    /**
     * Restores navigation state and page input fields.
     */
    private fun restoreState(savedInstanceState: Bundle) {
        // Only steps 1 and 2 exist, and any other value throws. A bundle without "current_step"
        // reads 0 and throws too.
        when (savedInstanceState.getInt("current_step")) {
            1 -> showPage1()
            2 -> showPage2()
            else -> throw IllegalStateException("Invalid current step")
        }
        page1Data = savedInstanceState.getSerializable("page_1_data") as RegisterFragment.FormData?
        page2Data = savedInstanceState.getSerializable("page_2_data") as CompanyFormFragment.FormData?
    }

    private fun executeRegistration(page1Data: RegisterFragment.FormData, page2Data: CompanyFormFragment.FormData) {
        // The arguments mix both pages in this order: company, user name, phone, email, password,
        // promotion code.
        RegisterTask(
            context,
            page2Data.companyName.value,
            page1Data.userName.value,
            page2Data.phone.value,
            page1Data.email.value,
            page1Data.password.value,
            page2Data.promotionCode.value,
            TrialSubmitCallback(page2Data.country),
        ).execute()
    }

    /**
     * Displays page one and updates the navigation counter indicator.
     */
    private fun showPage1() {
        childFragmentManager.beginTransaction()
            .show(page1Fragment!!)
            .hide(page2Fragment!!)
            .commit()
        currentPage = page1Fragment
        currentStep = 1
    }

    /**
     * Displays page two and updates the navigation counter indicator.
     */
    private fun showPage2() {
        childFragmentManager.beginTransaction()
            .show(page2Fragment!!)
            .hide(page1Fragment!!)
            .commit()
        currentPage = page2Fragment
        currentStep = 2
    }

    /**
     * Handles the system back button.
     *
     * @return `true` if the event was handled, `false` otherwise
     */
    fun onBackPressed(): Boolean {
        // On step 2, back returns to page 1 with page1Data kept. On step 1 it returns false so the
        // host handles it.
        if (currentStep == 2) {
            showPage1()
            return true
        }
        return false
    }

    /**
     * Injects callback implementation for internal events triggered by input states.
     */
    fun setStepListener(listener: StepListener) {
        this.stepListener = listener
    }
}
