/*
 * A fragment for a company signup form with country, company name, phone and optional
 * promotion-code fields. onCreateView inflates the layout, picks a starting country from the
 * telephony network country, and wires focus-loss validation, edit tracking, a coupon toggle and a
 * submit button. Each validator reads its field, sets or clears that field's error and returns a
 * FieldState. Submit runs all three validators and passes a FormData to the listener. The listener
 * hears onUserEdited at most once, guarded by a flag kept across state saves.
 */
package app.signup

import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.telephony.TelephonyManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import androidx.fragment.app.Fragment
import app.measure.CountryRepository
import app.measure.DeviceUtils
import app.measure.IdListAdapter
import app.measure.TextChangeHelper
import app.timber.model.LabeledItem
import ee.almemex.counter.R.id as IdRes
import ee.almemex.counter.R.layout as LayoutIds
import ee.almemex.counter.R.string as StringRes
import com.google.i18n.phonenumbers.NumberParseException
import com.google.i18n.phonenumbers.PhoneNumberUtil
import java.io.Serializable

class CompanyFormFragment : Fragment() {

  /**
   * Built in setupCountrySpinner. CountrySelectedListener reads items from it by spinner position.
   */
  private lateinit var countryAdapter: IdListAdapter<LabeledItem>

  private lateinit var root: ViewGroup

  private lateinit var countrySpinner: Spinner

  private lateinit var edCompanyName: EditText

  private lateinit var edPhone: EditText

  private lateinit var edPromotionCode: EditText

  private lateinit var llIHaveCoupon: View

  private lateinit var llCouponField: ViewGroup

  /**
   * Stays null until setListener is called. The ?. calls drop events while it is null.
   */
  private var listener: FormListener? = null

  /**
   * Saved in onSaveInstanceState and restored in onCreate, so a recreated fragment does not report
   * the first edit again.
   */
  private var hasUserEditedFields = false

  fun setListener(listener: FormListener) {
    this.listener = listener
  }

  /**
   * The flag is set even when no listener is attached, so a listener added later never hears of
   * earlier edits.
   */
  private fun markUserEdited() {
    if (!hasUserEditedFields) {
      listener?.onUserEdited()
      hasUserEditedFields = true
    }
  }

  private fun restoreState(savedInstanceState: Bundle) {
    hasUserEditedFields = savedInstanceState.getBoolean(KEY_USER_EDITED)
  }

  override fun onSaveInstanceState(outState: Bundle) {
    outState.putBoolean(KEY_USER_EDITED, hasUserEditedFields)
    super.onSaveInstanceState(outState)
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Restored here, before onCreateView attaches the text watchers that read this flag.
    if (savedInstanceState != null) {
      restoreState(savedInstanceState)
    }
  }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View {
    val cinflater = LayoutInflater.from(context)
    root = cinflater.inflate(LayoutIds.fragment_company_form, container, false) as ViewGroup

    countrySpinner = root.findViewById(IdRes.spn_country)
    edCompanyName = root.findViewById(IdRes.ed_company_name)
    edPhone = root.findViewById(IdRes.ed_phone)
    edPromotionCode = root.findViewById(IdRes.ed_promotion_code)
    llIHaveCoupon = root.findViewById(IdRes.ll_i_have_coupon)
    llCouponField = root.findViewById(IdRes.ll_coupon)

    // Runs after the views are bound, because country selection writes into edPhone.
    setupCountrySpinner()

    val isLandscape = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
    // A phone-sized device in landscape gets these hints. A tablet in landscape, or any device in
    // portrait, keeps the layout as inflated.
    val phoneInLandscape = DeviceUtils.isPhoneSized(context) && isLandscape

    // Phone-sized screens in landscape use hints on the fields
    if (phoneInLandscape) {
      edCompanyName.setHint(StringRes.hint_company_name)
      edPhone.setHint(StringRes.hint_phone)
      edPromotionCode.setHint(StringRes.hint_promotion_code)
    }

    // Focus-loss checks pass false, so they set errors but never pull focus back to a field.
    edPhone.setOnFocusChangeListener { _, hasFocus ->
      if (!hasFocus) {
        validatePhone(false)
      }
    }
    edCompanyName.setOnFocusChangeListener { _, hasFocus ->
      if (!hasFocus) {
        validateCompanyName(false)
      }
    }
    edPromotionCode.setOnFocusChangeListener { _, hasFocus ->
      if (!hasFocus) {
        validatePromotionCode()
      }
    }

    llIHaveCoupon.setOnClickListener(ToggleCouponClickListener())

    // Only phone and company name typing counts as an edit. Promotion-code typing does not.
    TextChangeHelper.addTextChangedAction(edPhone) { markUserEdited() }
    TextChangeHelper.addTextChangedAction(edCompanyName) { markUserEdited() }

    root.findViewById<Button>(IdRes.btn_submit).setOnClickListener(SubmitClickListener())

    return root
  }

  /**
   * Any state other than INVISIBLE, including GONE, becomes INVISIBLE. INVISIBLE keeps the field's
   * layout space.
   */
  private inner class ToggleCouponClickListener : View.OnClickListener {
    override fun onClick(v: View?) {
      if (llCouponField.visibility == View.INVISIBLE) {
        llCouponField.visibility = View.VISIBLE
      } else {
        llCouponField.visibility = View.INVISIBLE
      }
    }
  }

  inner class CountrySelectedListener : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(
      parent: AdapterView<*>?,
      view: View?,
      position: Int,
      id: Long
    ) {
      markUserEdited()
      val countrySelected = countryAdapter.getItem(position) as LabeledItem
      val localPhoneText = edPhone.text.toString()

      val phoneUtil = PhoneNumberUtil.getInstance()

      // Rewrites the typed number for the newly chosen country. If any step throws NumberParseException, the typed
      // text is discarded and only the country prefix is left.
      try {
        // A number typed with its own + prefix keeps its national digits, and the next line swaps
        // in the selected country's calling code. For example, choosing GB with "020 7946 0000"
        // yields "+44 20 7946 0000".
        val phoneNumber = phoneUtil.parse(localPhoneText, countrySelected.code)
        phoneNumber.setCountryCode(phoneUtil.getCountryCodeForRegion(countrySelected.code))
        val formattedNumber =
          phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL)
        edPhone.setText(formattedNumber)
      } catch (e: NumberParseException) {
        // selectedItem is already the newly chosen country. A region with calling code 372 leaves
        // "+372 ".
        edPhone.setText(getPhonePrefix())
      }
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {}
  }

  private inner class SubmitClickListener : View.OnClickListener {
    override fun onClick(view: View?) {
      // Moving focus to root ends focus on any field, which fires that field's focus-loss check
      // before the explicit checks below.
      root.requestFocus()
      val promotionCodeState = validatePromotionCode()
      // Both calls may requestFocus when their field is blank. Because company name runs last, it
      // ends up focused when both fields are empty.
      val phoneState = validatePhone(true)
      val companyNameState = validateCompanyName(true)
      val country = countrySpinner.selectedItem as LabeledItem

      // The form is sent even when fields fail. The receiver can check FormData.isValid.
      val data = FormData(country, companyNameState, phoneState, promotionCodeState)

      listener?.onFormSubmitted(data)
    }
  }

  private fun setupCountrySpinner() {
    fun matchAndSetCountrySpinner() {
      val countryData = CountryRepository.countries()
      countryAdapter = IdListAdapter(
        context, false, countryData,
        LayoutIds.country_spinner_item, LayoutIds.country_spinner_dropdown_item
      )

      countrySpinner.adapter = countryAdapter
      countrySpinner.onItemSelectedListener = CountrySelectedListener()

      // Reached only through the activity?.let guard below.
      val telephonyManager =
        activity!!.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
      // The ISO code is uppercased to match repository codes. When no country matches,
      // defaultCountry is selected.
      val countryId = telephonyManager.networkCountryIso.uppercase()
      val country = CountryRepository.findByCode(countryData, countryId)
        ?: CountryRepository.defaultCountry

      countrySpinner.setSelection(countryAdapter.getPositionForId(country.id))
    }

    // When no activity is attached, the spinner is left without an adapter.
    activity?.let { matchAndSetCountrySpinner() }
  }

  private fun getPhonePrefix(): String {
    val phoneUtil = PhoneNumberUtil.getInstance()
    val countrySelected = countrySpinner.selectedItem as LabeledItem
    // The trailing space matters, because validatePhone compares the whole text against this exact
    // string.
    return "+" + phoneUtil.getCountryCodeForRegion(countrySelected.code) + " "
  }

  private fun validateCompanyName(showError: Boolean): FieldState {
    // Trimmed, so whitespace-only input counts as BLANK, and the trimmed text is what gets
    // returned.
    val companyNameString = edCompanyName.text.toString().trim()
    val companyNameValid = companyNameString.isNotEmpty()
    edCompanyName.error = if (companyNameValid) null else resources.getString(StringRes.error_field_required)

    if (showError && !companyNameValid) edCompanyName.requestFocus()
    return FieldState(
      companyNameString,
      if (companyNameValid) FieldStatus.VALID else FieldStatus.BLANK
    )
  }

  private fun validatePhone(showError: Boolean): FieldState {
    val localPhoneText = edPhone.text.toString()
    // Text left only as the prefix by a failed country change counts as empty. "+372" without its
    // trailing space does not match.
    val isEmptyOrPrefix = localPhoneText.isBlank() || localPhoneText == getPhonePrefix()
    val phoneUtil = PhoneNumberUtil.getInstance()
    val countrySelected = countrySpinner.selectedItem as LabeledItem

    // Parse failures count as not valid instead of propagating.
    val isValid = try {
      val phoneNumber = phoneUtil.parse(localPhoneText, countrySelected.code)
      phoneNumber.setCountryCode(phoneUtil.getCountryCodeForRegion(countrySelected.code))
      phoneUtil.isValidNumber(phoneNumber)
    } catch (e: NumberParseException) {
      false
    }

    // Only empty or prefix-only text gets an error. A non-empty but invalid number gets no field
    // error, only INVALID status.
    edPhone.error = if (isEmptyOrPrefix) resources.getString(StringRes.error_field_required) else null
    if (showError && isEmptyOrPrefix) edPhone.requestFocus()

    // VALID is checked first, then BLANK, so any text that is neither valid nor empty is INVALID.
    val status = when {
      isValid -> FieldStatus.VALID
      isEmptyOrPrefix   -> FieldStatus.BLANK
      else              -> FieldStatus.INVALID
    }
    return FieldState(localPhoneText, status)
  }

  data class FormData(
    val country: LabeledItem,
    val companyName: FieldState,
    val phone: FieldState,
    val promotionCode: FieldState,
  ) : Serializable {
    /**
     * Computed once, when the object is built, from the three field states.
     */
    val isValid =
      companyName.isValid && phone.isNotBlank && promotionCode.isValidOrBlank
  }

  private fun validatePromotionCode(): FieldState {
    val promotionCodeString = edPromotionCode.text.toString()
    // Any non-empty text is VALID, with no format check and no trimming, so spaces alone count as
    // a code.
    val state = if (promotionCodeString.isEmpty()) FieldStatus.BLANK else FieldStatus.VALID
    return FieldState(promotionCodeString, state)
  }

  interface FormListener {
    /** Called the first time a field is edited or a country is selected. */
    fun onUserEdited()
    /**
     * Called when the submit button is pressed, after all fields have been validated.
     */
    fun onFormSubmitted(formData: FormData)
  }

  companion object {
    /**
     * Bundle key under which hasUserEditedFields is saved and restored.
     */
    private const val KEY_USER_EDITED = "has_user_edited_fields"
  }

}
