/*
 * Builds a sign-up form with user-name, email and password fields, a language spinner and a login
 * link, and reports to a Listener. The fields are checked when they lose focus and again, all
 * three together, when submit is pressed. The results are wrapped in a FormData that is passed on
 * whether or not it is valid. Two flags, passwordInfoShown and userEdited, are saved and restored
 * so the password popup and the first-edit callback are not repeated after the activity is
 * recreated, for example after a language change.
 */
package app.signup

import android.content.res.Configuration
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView

import androidx.fragment.app.Fragment

import app.dialogs.AlertDialogs
import app.locale.getCurrentLocale
import app.locale.setLocale
import app.measure.DeviceUtils
import app.measure.EmailValidator
import app.measure.ItemSpinnerAdapter
import app.measure.TextChangeHelper
import app.measure.ViewUtils
import ee.almemex.counter.R

import java.io.Serializable

class RegisterFragment : Fragment() {

   private lateinit var localeSpinner: Spinner
   private lateinit var alreadyMemberText: TextView
   private lateinit var userNameField: EditText
   private lateinit var emailField: EditText
   private lateinit var passwordField: EditText
   private lateinit var root: ViewGroup

   /**
    * Stays null until setOnSubmitListener is called; until then every callback is dropped by the
    * safe calls.
    */
   private var listener: Listener? = null
   private var passwordInfoShown = false
   private var userEdited = false

   private lateinit var localeAdapter: ItemSpinnerAdapter

   private fun setupLoginLink() {
      val text = SpannableStringBuilder()
      text.append(getString(R.string.alreadyMember))
      text.append(" ")
      // The link span starts after the separating space, so only the login text is clickable and
      // coloured.
      val linkStart = text.length

      text.append(getString(R.string.loginLinkText))
      text.setSpan(LoginLinkSpan(), linkStart, text.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
      text.setSpan(
         ForegroundColorSpan(resources.getColor(R.color.linkColor)),
         linkStart, text.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
      )

      alreadyMemberText.run {
         this.text = text
         // Without LinkMovementMethod the ClickableSpan would not receive taps.
         movementMethod = LinkMovementMethod.getInstance()
      }
   }

   private fun setupLocaleSpinner() {
      localeAdapter = ItemSpinnerAdapter(requireContext())
      localeSpinner.adapter = localeAdapter
      // The current position is selected before the listener is attached, so the listener's locale
      // comparison decides whether anything changes.
      localeSpinner.setSelection(localeAdapter.getCurrentPosition())
      localeSpinner.onItemSelectedListener = LocaleSelectedListener()
   }

   override fun onCreate(savedInstanceState: Bundle?) {
      super.onCreate(savedInstanceState)
      // Restores the flags before onCreateView attaches the focus listeners that read them.
      if (savedInstanceState != null) restoreState(savedInstanceState)
   }

   override fun onCreateView(
      inflater: LayoutInflater,
      container: ViewGroup?,
      savedInstanceState: Bundle?
   ): View {
      val view = LayoutInflater.from(context)
         .inflate(R.layout.fragment_register, container, false) as ViewGroup
      root = view
      localeSpinner = view.findViewById(R.id.spinner_language)
      userNameField = view.findViewById(R.id.ed_name)
      emailField = view.findViewById(R.id.ed_email)
      passwordField = view.findViewById(R.id.ed_password)
      alreadyMemberText = view.findViewById(R.id.text_already_have_an_account)
      val loginLinkText = view.findViewById<TextView>(R.id.loginLink)
      val submitButton = view.findViewById<Button>(R.id.submitButton)

      setupLocaleSpinner()

      setupLoginLink()
      loginLinkText.movementMethod = LinkMovementMethod.getInstance()

      val isLandscape =
         resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

      // Hints are set only on phone-sized devices in landscape; other configurations keep the
      // layout's own setup.
      if (DeviceUtils.isPhoneSized(context) && isLandscape) {
         userNameField.setHint(R.string.hint_name)
         emailField.setHint(R.string.hint_email)
         passwordField.setHint(R.string.hint_password)
      }

      // Validation on losing focus passes false, so a bad field shows its error but does not pull
      // focus back while the user moves on.
      userNameField.setOnFocusChangeListener { _, hasFocus ->
         if (!hasFocus) validateUserName(false)
      }

      emailField.setOnFocusChangeListener { _, hasFocus ->
         if (!hasFocus) validateEmail(false)
      }

      passwordField.setOnFocusChangeListener { _, hasFocus ->
         if (!hasFocus) validatePassword(false) else if (!passwordInfoShown) showPasswordInfo()
      }

      TextChangeHelper.addTextChangedAction(userNameField) { notifyEditedOnce() }
      TextChangeHelper.addTextChangedAction(emailField) { notifyEditedOnce() }
      TextChangeHelper.addTextChangedAction(passwordField) { notifyEditedOnce() }

      submitButton.setOnClickListener(SubmitClickListener())

      return view
   }

   override fun onSaveInstanceState(outState: Bundle) {
      with(outState) {
         putBoolean(KEY_HAVE_SHOWN_PASSWORD_INFO, passwordInfoShown)
         putBoolean(KEY_USER_EDITED, userEdited)
      }
      // Saving both flags lets a recreation, such as the one after a locale change, keep the popup
      // and onEdited from firing again.
      super.onSaveInstanceState(outState)
   }

   private fun restoreState(state: Bundle) {
      passwordInfoShown = state.getBoolean(KEY_HAVE_SHOWN_PASSWORD_INFO)
      userEdited = state.getBoolean(KEY_USER_EDITED)
   }

   private fun showPasswordInfo() {
      val popup = AlertDialogs.createInfoPopup(context, getString(R.string.passwordInfo))
      popup.showAsDropDown(passwordField, passwordField.width, 0)
      passwordInfoShown = true
   }

   /**
    * onEdited fires on the first text change in any of the three fields and never again while the
    * restored flag stays true.
    */
   private fun notifyEditedOnce() {
      if (!userEdited) {
         listener?.onEdited()
         userEdited = true
      }
   }

   private fun validateUserName(setFocus: Boolean): FieldState {
      val userNameStr = userNameField.text.toString().trim()
      val fieldState: FieldState

      if (userNameStr.isEmpty()) {
         userNameField.error = resources.getString(R.string.error_field_required)
         fieldState = FieldState(userNameStr, FieldStatus.BLANK)
      } else if (!userNameStr.matches("^[^0-9`!@#\$%^&*+_=]+$".toRegex())) {
         userNameField.error = getString(R.string.errorInvalidUserName)
         fieldState = FieldState(userNameStr, FieldStatus.INVALID)
      } else {
         userNameField.error = null
         fieldState = FieldState(userNameStr, FieldStatus.VALID)
      }

      if (setFocus && !fieldState.isValid) userNameField.requestFocus()
      return fieldState
   }

   private fun validateEmail(setFocus: Boolean): FieldState {
      val emailText = emailField.text.toString().trim()
      // Whitespace-only input trims to empty, so "   " gives BLANK with the required-field error,
      // not the invalid-email error.
      val emailValid = emailText.isNotEmpty() && EmailValidator.isValid(emailText)

      emailField.error = when {
         emailValid -> null
         emailText.isEmpty() -> resources.getString(R.string.error_field_required)
         else -> resources.getString(R.string.errorInvalidEmail)
      }

      if (setFocus && !emailValid) emailField.requestFocus()

      return FieldState(
         emailText, when {
            emailValid -> FieldStatus.VALID
            emailText.isEmpty() -> FieldStatus.BLANK
            else -> FieldStatus.INVALID
         }
      )
   }

   private fun validatePassword(setFocus: Boolean): FieldState {
      // Unlike the other fields, the password is not trimmed, so leading or trailing spaces count
      // toward length and can supply the symbol.
      val password = passwordField.text.toString()
      val hasRequiredLength = password.isNotEmpty()
      // At least 10 characters with a digit, a lower-case letter, an upper-case letter and a symbol
      val hasRequiredRegex =
         Regex("^(?=.{10,})(?=.*\\d)(?=.*\\p{Ll})(?=.*\\p{Lu})(?=.*[^\\p{L}\\p{N}])")
            .containsMatchIn(password)
      // For example, "Abcdefgh1!" passes. "abcdefgh1!" has no upper-case letter, so it returns
      // INVALID.
      val pwdValid = hasRequiredLength && hasRequiredRegex

      passwordField.error = if (pwdValid) null else resources.getString(R.string.passwordInfo)
      if (!pwdValid) {
         // A failed check marks the info as shown, because the error text already carries the same
         // passwordInfo string.
         passwordInfoShown = true
         if (setFocus) passwordField.requestFocus()
      }

      return FieldState(
         password, when {
            pwdValid -> FieldStatus.VALID
            password.isEmpty() -> FieldStatus.BLANK
            else -> FieldStatus.INVALID
         }
      )
   }


   interface Listener {
      fun onSubmit(data: FormData)
      fun onLoginClicked()
      fun onEdited()
   }

   /**
    * Implements Serializable so it can be placed in a Bundle or Intent. isValid is computed once,
    * when the object is built.
    */
   data class FormData(
      val userName: FieldState,
      val email: FieldState,
      val password: FieldState
   ) :
      Serializable {
      val isValid: Boolean = userName.isValid && email.isValid && password.isValid
   }

   fun setOnSubmitListener(listener: Listener) {
      this.listener = listener
   }

   private inner class SubmitClickListener : View.OnClickListener {

      override fun onClick(v: View) {
         // Moving focus to the root takes focus off the field being edited before all fields are
         // checked.
         root.requestFocus()
         ViewUtils.hideKeyboard(requireActivity())
         // The fields are checked bottom-up and each failure calls requestFocus. Focus therefore
         // ends on the top-most invalid field: user name, then email, then password.
         val pwdState = validatePassword(true)
         val emailState = validateEmail(true)
         val userState = validateUserName(true)
         val formData = FormData(userState, emailState, pwdState)
         // onSubmit is called even for invalid data; the listener must check FormData.isValid.
         listener?.onSubmit(formData)
      }
   }

   private inner class LoginLinkSpan : ClickableSpan() {
      override fun onClick(widget: View) {
         ViewUtils.hideKeyboard(requireActivity())
         listener?.onLoginClicked()
      }
   }

   private inner class LocaleSelectedListener : AdapterView.OnItemSelectedListener {
      override fun onNothingSelected(parent: AdapterView<*>?) {}

      override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
         val selectedLocale = localeAdapter.getItem(position)
         // Spinners report a selection after layout, including after recreation. Comparing with
         // the current locale stops that callback from triggering an endless recreate loop.
         if (selectedLocale != getCurrentLocale(requireContext())) {
            setLocale(requireContext(), selectedLocale)
            // Recreating the activity rebuilds this fragment with the new locale's strings, and
            // the saved flags carry over.
            requireActivity().recreate()
         }
      }
   }

   companion object {
      private const val KEY_HAVE_SHOWN_PASSWORD_INFO = "have_shown_password_info"
      private const val KEY_USER_EDITED = "has_user_edited_fields"
   }
}
