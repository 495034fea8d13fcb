package app.signup

import android.app.Dialog
import android.content.res.Configuration
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import app.dialogs.AlertDialogs
import app.dialogs.RequestHandler
import app.measure.DeviceUtils
import app.measure.EmailValidator
import app.measure.SharedPrefsProvider
import app.measure.ViewUtils
import app.signup.FieldStatus.BLANK
import app.signup.FieldStatus.INVALID
import app.signup.FieldStatus.VALID
import app.tools.AppComponent
import ee.almemex.counter.R.dimen as AttrResources
import ee.almemex.counter.R.color as ColorResources
import ee.almemex.counter.R.id as IdResources
import ee.almemex.counter.R.layout as LayoutIds
import ee.almemex.counter.R.string as StringResources
import java.util.Locale

/**
 * User registration form.
 */
class RegistrationFormDialog : DialogFragment() {
    /**
     * Interface for communicating the outcomes of the form to the owner of this fragment.
     */
    interface FormListeners {
        /**
         * The account was registered.
         *
         * @param createAccountClicked `true` when the request was started through [setPassphrase]
         */
        fun onSuccess(createAccountClicked: Boolean)

        /**
         * Validations have been applied and the form was submitted.
         *
         * @param state current state of the form
         */
        fun onSubmit(state: FormData)

        /**
         * The registration request reported an error.
         *
         * @param createAccountClicked `true` when the request was started through [setPassphrase]
         */
        fun onServerError(createAccountClicked: Boolean, msg: String)

        /**
         * The 'CREATE A NEW ACCOUNT' option was clicked.
         */
        fun onCreateNewAccount()
    }

    /**
     * Represents the current state of the form.
     */
    data class FormData(
        val name: FieldState,
        val email: FieldState,
        val passphrase: FieldState,
    ) {
        /**
         * Email is optional: only INVALID blocks it, while BLANK passes. Name and passphrase must
         * be VALID. For example, name "Ann", email "" and passphrase "x" is a valid form.
         */
        val isValid get() = name.isValid && email.validation != INVALID && passphrase.isValid
    }

    private lateinit var root: ViewGroup
    private lateinit var edName: EditText
    private lateinit var edEmail: EditText
    private lateinit var edCompanyPassphrase: EditText
    private lateinit var textCreateNewAccount: TextView
    private lateinit var textNoCode: TextView
    private lateinit var finish: View

    private var firstAccount = false
    private var formListeners: FormListeners? = null

    private var pendingPassphrase: String? = null

    private inner class CreateAccountSpan : ClickableSpan() {
        override fun onClick(widget: View) {
            formListeners?.onCreateNewAccount()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val ctx = context
        val li = LayoutInflater.from(ctx)
        bindViews(li, null)

        return AlertDialogs.Builder(ctx, root)
            .create()
    }

    /**
     * When shown as a dialog, onCreateDialog has already bound the views and handed root to the
     * builder. Deferring to the base implementation avoids inflating the layout a second time.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return if (dialog == null) {
            bindViews(inflater, container)
            root
        } else super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        if (dialog != null) {
            // The themed dialog width plus 45dp, with height wrapping the content. At 2x density
            // the extra comes to 90px.
            val w = ViewUtils.dimenToPx(context, AttrResources.dialog_width).plus(ViewUtils.dpToPx(context, 45f))
            dialog?.window!!.setLayout(w, LayoutParams.WRAP_CONTENT)
        }
    }

    /**
     * Fills in the passphrase field, or keeps the value if the views are not created yet,
     * and immediately requests registration with it.
     *
     * @param passphrase passphrase used to register account
     */
    fun setPassphrase(passphrase: String) {
        // This can run before bindViews, and touching an unset lateinit field would throw. In that
        // case the value is held in pendingPassphrase instead.
        if (::edCompanyPassphrase.isInitialized) {
            edCompanyPassphrase.setText(passphrase)
        } else {
            pendingPassphrase = passphrase
        }
        // The request starts even if the views do not exist yet, with null name and email. Passing
        // true lets listeners tell this path apart from the continue button.
        createAccount(true, passphrase, null, null)
    }

    /**
     * Injects callback implementation for internal events triggered by input states.
     */
    fun setFormListeners(formListeners: FormListeners) {
        this.formListeners = formListeners
    }

    /**
     * Validates the current state of the email input field and applies visual feedback on the UI.
     * A blank email is allowed; if [focus] receives true and a non-blank email is invalid, it requests focus on it.
     */
    private fun validateEmail(focus: Boolean): FieldState {
        val email = edEmail.text.toString().trim()
        val notEmpty: Boolean = email != ""
        val emailValid = notEmpty && EmailValidator.isValid(email)
        // The error shows only for non-blank invalid input; blank input clears it.
        edEmail.error = if (notEmpty && !emailValid) this.resources.getString(StringResources.errorInvalidEmail) else null

        if (focus && !emailValid && notEmpty) {
            edEmail.requestFocus()
        }

        // "" maps to BLANK, text failing the validator to INVALID, and anything else to VALID.
        // Whitespace-only input is trimmed to "", so it counts as BLANK.
        val state = if (emailValid) VALID else if (notEmpty) INVALID else BLANK
        return FieldState(email, state)
    }

    /**
     * Validates the current state of the name input field and applies visual feedback on the UI.
     * If [focus] receives true and the current state is invalid, it requests focus on it.
     */
    private fun validateName(focus: Boolean): FieldState {
        val name = edName.text.toString().trim()
        // The input is trimmed, so whitespace-only counts as blank. This field is only ever VALID
        // or BLANK, never INVALID.
        val valid = name.isNotEmpty()
        edName.error = if (valid) null else this.resources.getString(StringResources.error_field_required)

        if (focus && !valid) {
            edName.requestFocus()
        }

        return FieldState(name, if (valid) VALID else BLANK)
    }

    /**
     * Validates the current state of the passphrase input field and applies visual feedback on the UI.
     * If [focus] receives true and the current state is invalid, it requests focus on it.
     */
    private fun validatePassphrase(focus: Boolean): FieldState {
        val passphrase = edCompanyPassphrase.text.toString().trim()
        val valid = passphrase.isNotEmpty()
        edCompanyPassphrase.error = if (valid) null else this.resources.getString(StringResources.error_field_required)

        if (focus && !valid) {
            edCompanyPassphrase.requestFocus()
        }

        return FieldState(passphrase, if (valid) VALID else BLANK)
    }

    /**
     * Starts a request to create the account. When the request terminates, [RegistrationCallback]
     * receives the outcome.
     */
    private fun createAccount(createAccountClicked: Boolean, passphrase: String, name: String?, email: String?) {
        RequestHandler(context, passphrase, name, email, RegistrationCallback(createAccountClicked))
    }

    /**
     * Collects data from the input fields and applies corresponding validations.
     * Fields are validated from last to first so that the first invalid field keeps the focus.
     */
    private fun collectFormData(): FormData {
        root.requestFocus()
        // Each failing check below requests focus, so the last call wins. If both email and name
        // are invalid, email takes focus first and name then takes it.
        val passphrase = validatePassphrase(true)
        val email = validateEmail(true)
        val name = validateName(true)
        return FormData(name, email, passphrase)
    }

    /**
     * Handles clicks on the continue button.
     */
    private inner class SubmitClickListener : View.OnClickListener {
        override fun onClick(view: View) {
            val result = collectFormData()

            // Fires on every click, valid or not, before any request starts.
            formListeners?.onSubmit(result)

            if (result.isValid) {
                // isValid guarantees the passphrase is VALID, that is, non-empty trimmed text, so
                // its value is not null.
                val passphrase = result.passphrase.value!!
                // An INVALID email never reaches this point. A BLANK one is sent as null rather
                // than an empty string.
                val email = if (result.email.isValid) result.email.value else null
                createAccount(false, passphrase, result.name.value, email)
            }
        }
    }

    /**
     * Stores the registered account on success and reports the outcome to [formListeners].
     */
    inner class RegistrationCallback(private val createAccountClicked: Boolean) : RequestHandler.ResultListener {
        override fun onResult(
            result: Int,
            authToken: String?,
            email: String?,
            userName: String?,
            companyName: String?,
            error: String?,
        ) {
            // Result codes other than the three handled here produce no listener call.
            when (result) {
                REQUEST_CODE_OK -> {
                    val appContext = AppComponent.get().context
                    val accountStore = AppComponent.get().accountStore

                    // Both registration paths return an id that is made the active account right
                    // after.
                    val accountId = if (firstAccount) {
                        accountStore.registerAccount(appContext, authToken, email, userName, companyName, false, null)
                    } else {
                        accountStore.registerAccountLegacy(appContext, authToken, email, userName, companyName, false)
                    }
                    accountStore.setActiveAccountId(appContext, accountId)

                    // Written only after the account has been stored and activated.
                    SharedPrefsProvider.getDefaultPrefs(appContext).edit()
                        .putBoolean("registration_completed", true)
                        .apply()
                    formListeners!!.onSuccess(createAccountClicked)
                }
                REQUEST_CODE_ERROR -> formListeners!!.onServerError(createAccountClicked, error!!)
                // A rejected passphrase is flagged on the field and focused if the views are bound
                // (setPassphrase can start the request before), then still reported through
                // onServerError.
                REQUEST_CODE_INVALID_PASSPHRASE -> {
                    if (::edCompanyPassphrase.isInitialized) {
                        edCompanyPassphrase.error = resources.getString(StringResources.error_passphrase_rejected)
                        edCompanyPassphrase.requestFocus()
                    }
                    formListeners!!.onServerError(createAccountClicked, error!!)
                }
            }
        }
    }

    /**
     * Requests all views that will be part of this screen and bind them to its corresponding listeners.
     */
    private fun bindViews(inflater: LayoutInflater, container: ViewGroup?) {
        root = inflater.inflate(LayoutIds.dialog_registration_form, container, false) as ViewGroup

        // Arguments must be set or this throws; a missing key reads as false.
        firstAccount = arguments?.getBoolean("is_first_account")!!
        edName = root.findViewById(IdResources.ed_user_name)
        edEmail = root.findViewById(IdResources.ed_email)
        edCompanyPassphrase = root.findViewById(IdResources.ed_passphrase)
        pendingPassphrase?.let { edCompanyPassphrase.setText(it) }
        textCreateNewAccount = root.findViewById(IdResources.text_create_new_account)
        textNoCode = root.findViewById(IdResources.text_no_code)
        finish = root.findViewById(IdResources.btn_continue)

        // Without this movement method, the ClickableSpan set below would not receive taps.
        textCreateNewAccount.movementMethod = LinkMovementMethod.getInstance()
        // Uppercased using the device's default locale.
        val text = getString(StringResources.registration_connect_account_create_new).uppercase(Locale.getDefault())
        val spanText = SpannableString(text)
        // The whole uppercased text forms one clickable and colored range.
        spanText.setSpan(CreateAccountSpan(), 0, spanText.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        spanText.setSpan(
            ForegroundColorSpan(textCreateNewAccount.resources.getColor(ColorResources.linkColor)),
            0,
            spanText.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
        )
        textCreateNewAccount.text = spanText

        // Lets any link spans in this view's text respond to taps.
        textNoCode.movementMethod = LinkMovementMethod.getInstance()

        val landscape = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        // Hints are set in code only on phone-sized screens in landscape.
        if (DeviceUtils.isPhoneSized(context) && landscape) {
            edName.setHint(StringResources.hint_name)
            edEmail.setHint(StringResources.hint_email)
            edCompanyPassphrase.setHint(StringResources.hint_passphrase)
        }

        finish.setOnClickListener(SubmitClickListener())
    }

    companion object {
        /** Result codes delivered to [RegistrationCallback]. */
        private const val REQUEST_CODE_OK = 0
        /**
         * These must match the Int codes RequestHandler delivers to onResult.
         */
        private const val REQUEST_CODE_ERROR = 2
        private const val REQUEST_CODE_INVALID_PASSPHRASE = 3
    }
}
