package app.capture.ui

import android.content.Context
import android.os.Build
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.PopupMenu
import androidx.core.view.isVisible
import app.databinding.CaptureControlsViewBinding
import app.view.BaseRootViewHolder
import app.view.IdRes
import app.view.MenuRes
import app.view.StringRes

internal class CaptureControlsView(inflater: LayoutInflater, group: ViewGroup?) :
    BaseRootViewHolder(), SettingsView {

    private val binding = CaptureControlsViewBinding.inflate(inflater, group, false)
    private val context: Context

    private var listener: SettingsView.Listener? = null

    init {
        rootView = binding.root
        context = rootView.context
        binding.flashButton.setOnClickListener(::onFlashClick)
        binding.gridButton.setOnClickListener(::onGridClick)
        binding.modeButton.setOnClickListener(::onModeClick)
        binding.labelButton.setOnClickListener(::onLevelClick)
        binding.timerButton.setOnClickListener(::onTimerClick)
        binding.shareButton.setOnClickListener(::onShareClick)
        binding.menuButton.setOnClickListener(::onCloseClick)
        // One-shot listener: it reports the first global layout and then removes itself, so
        // onLayout is delivered at most once. If no listener is set by then, that event is lost.
        rootView.viewTreeObserver.addOnGlobalLayoutListener(object :
            ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                listener?.onLayout()
                // removeOnGlobalLayoutListener exists only from API 16. Older levels use the
                // deprecated name.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    rootView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                } else {
                    @Suppress("DEPRECATION")
                    rootView.viewTreeObserver.removeGlobalOnLayoutListener(this)
                }
            }
        })
    }

    private fun onFlashClick(view: View) {
        listener?.onFlash()
    }

    private fun onGridClick(view: View) {
        listener?.onGrid()
    }

    private fun onModeClick(view: View) {
        listener?.onMode()
    }

    private fun onLevelClick(view: View) {
        listener?.onLevel()
    }

    private fun onTimerClick(view: View) {
        listener?.onTimer()
    }

    private fun onShareClick(view: View) {
        listener?.onShare()
    }

    private fun onCloseClick(view: View) {
        listener?.onClose()
    }

    /**
     * Returning true marks the item as consumed. Unknown ids return false and are left to the
     * default handling.
     */
    private fun onMenuItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            IdRes.menuItem1 -> {
                listener?.onMenuItem1()
                true
            }
            IdRes.menuItem2 -> {
                listener?.onMenuItem2()
                true
            }
            IdRes.menuItem3 -> {
                listener?.onMenuItem3()
                true
            }
            IdRes.menuItem4 -> {
                listener?.onMenuItem4()
                true
            }
            IdRes.menuItem5 -> {
                listener?.onMenuItem5()
                true
            }
            else -> false
        }
    }

    override fun setMeasurementState(measureVisible: Boolean, countVisible: Boolean) {
        // A fresh popup is built and shown on every call, anchored to menuButton. Items 3 and 4
        // are removed from this new inflation only, so each call decides their visibility again.
        val popupMenu = PopupMenu(context, binding.menuButton)
        popupMenu.setOnMenuItemClickListener(::onMenuItemSelected)
        popupMenu.inflate(MenuRes.captureMenu)
        if (!measureVisible) {
            popupMenu.menu.removeItem(IdRes.menuItem3)
        }
        if (!countVisible) {
            popupMenu.menu.removeItem(IdRes.menuItem4)
        }
        popupMenu.show()
    }

    fun getListener(): SettingsView.Listener? = listener

    fun setShareVisible(visible: Boolean) {
        binding.shareButton.isVisible = visible
    }

    fun setVerb(verb: SettingsView.Mode) {
        // Any mode other than MEASURE shows the count verb.
        binding.verbText.text = if (verb == SettingsView.Mode.MEASURE) context.getString(StringRes.verbMeasure)
        else context.getString(StringRes.verbCount)
    }

    override fun setCount(visible: Boolean, count: Int?) {
        if (visible) {
            binding.countLayout.isVisible = true
            // count must be non-null whenever visible is true, or this throws.
            binding.countText.text = context.getString(StringRes.countFormat, count!!)
        } else {
            binding.countLayout.isVisible = false
        }
    }

    fun setLabel(visible: Boolean, text: String?) {
        if (visible) {
            // text must be non-null whenever visible is true, or this throws.
            binding.labelText.text = text!!
            binding.labelButton.isVisible = true
        } else {
            binding.labelButton.isVisible = false
        }
    }

    override fun setListener(listener: SettingsView.Listener?) {
        this.listener = listener
    }
}
