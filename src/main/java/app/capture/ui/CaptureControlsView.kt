/*
 * Builds the capture screen's control bar from a view-binding layout and passes each tap to a
 * single optional MainMenuView.Listener. The init block wires every button to a handler, and each
 * handler calls one listener method. With no listener set, taps do nothing. showMenu builds a new
 * popup anchored on the menu button, removes the two optional items when asked, and sends each
 * selection through onMenuItemSelected. The remaining setters only change the visibility and text
 * of the count, label, verb and share views.
 */
package app.capture.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.PopupMenu
import androidx.core.view.isVisible
import app.databinding.CaptureControlsViewBinding
import app.view.BaseRootViewHolder
import ee.almemex.counter.R.id as IdRes
import ee.almemex.counter.R.menu as MenuRes
import ee.almemex.counter.R.string as StringRes

internal class CaptureControlsView(inflater: LayoutInflater, group: ViewGroup?) :
    BaseRootViewHolder(), MainMenuView {

    /**
     * Inflated with attachToParent false, so group only supplies layout params and the caller must
     * add rootView to the hierarchy.
     */
    private val binding = CaptureControlsViewBinding.inflate(inflater, group, false)
    /**
     * Set from the root view in init and used only to look up strings; rootView has to be assigned
     * before this is read.
     */
    private val context: Context

    /**
     * Every call site uses a safe call, so taps before setListener, or after setListener(null),
     * are dropped.
     */
    private var listener: MainMenuView.Listener? = null

    init {
        rootView = binding.root
        context = rootView.context
        // This block is the only place buttons are paired with callbacks; for example, the flash
        // button reaches onMeasure and the timer button reaches onPurchase.
        binding.flashButton.setOnClickListener(::onMeasureClick)
        binding.gridButton.setOnClickListener(::onResultsClick)
        binding.modeButton.setOnClickListener(::onSyncClick)
        binding.labelButton.setOnClickListener(::onCalibrateClick)
        binding.timerButton.setOnClickListener(::onPurchaseClick)
        binding.shareButton.setOnClickListener(::onPreferencesClick)
        binding.menuButton.setOnClickListener(::onMenuClick)
        // A tap on the verb text, not a button, goes to onSecretTap.
        binding.verbText.setOnClickListener { listener?.onSecretTap() }
    }

    private fun onMeasureClick(view: View) {
        listener?.onMeasure()
    }

    private fun onResultsClick(view: View) {
        listener?.onResultsClick()
    }

    private fun onSyncClick(view: View) {
        listener?.onSyncClick()
    }

    private fun onCalibrateClick(view: View) {
        listener?.onCalibrate()
    }

    private fun onPurchaseClick(view: View) {
        listener?.onPurchase()
    }

    private fun onPreferencesClick(view: View) {
        listener?.onPreferences()
    }

    private fun onMenuClick(view: View) {
        listener?.onMenuClick()
    }

    /**
     * Returning true for the five known ids marks the click as handled; any other id returns false
     * and is left to the popup.
     */
    private fun onMenuItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            IdRes.menuItem1 -> {
                listener?.onAbout()
                true
            }
            IdRes.menuItem2 -> {
                listener?.onAccount()
                true
            }
            IdRes.menuItem3 -> {
                listener?.onFeedback()
                true
            }
            IdRes.menuItem4 -> {
                listener?.onSupport()
                true
            }
            IdRes.menuItem5 -> {
                listener?.onDone()
                true
            }
            else -> false
        }
    }

    /**
     * A new PopupMenu is built on every call, and items can only be removed after inflate creates
     * them. For example, showMenu(false, true) leaves items 1, 2, 4 and 5.
     */
    override fun showMenu(feedbackVisible: Boolean, supportVisible: Boolean) {
        val popupMenu = PopupMenu(context, binding.menuButton)
        popupMenu.setOnMenuItemClickListener(::onMenuItemSelected)
        popupMenu.inflate(MenuRes.capture_menu)
        if (!feedbackVisible) {
            popupMenu.menu.removeItem(IdRes.menuItem3)
        }
        if (!supportVisible) {
            popupMenu.menu.removeItem(IdRes.menuItem4)
        }
        popupMenu.show()
    }

    fun getListener(): MainMenuView.Listener? = listener

    fun setShareVisible(visible: Boolean) {
        binding.shareButton.isVisible = visible
    }

    fun setVerb(verb: MainMenuView.Mode) {
        // Any mode other than MEASURE shows the count verb.
        binding.verbText.text = if (verb == MainMenuView.Mode.MEASURE) context.getString(StringRes.verbMeasure)
        else context.getString(StringRes.verbCount)
    }

    /**
     * When visible is true, count must be non-null or the !! throws; hiding keeps the old text for
     * the next show.
     */
    override fun setCount(visible: Boolean, count: Int?) {
        if (visible) {
            binding.countLayout.isVisible = true
            binding.countText.text = context.getString(StringRes.countFormat, count!!)
        } else {
            binding.countLayout.isVisible = false
        }
    }

    /**
     * Same rule as setCount: text must be non-null when visible is true, and the label button
     * itself is what gets hidden.
     */
    fun setLabel(visible: Boolean, text: String?) {
        if (visible) {
            binding.labelText.text = text!!
            binding.labelButton.isVisible = true
        } else {
            binding.labelButton.isVisible = false
        }
    }

    override fun setListener(listener: MainMenuView.Listener?) {
        this.listener = listener
    }
}
