/*
 * Collects the settings_view2 views once at construction, so the settings view reads them as
 * fields. The prompt is split into its layout, divider, text and button, each reachable on its
 * own. The two switches are typed as CompoundButton, so their checked state can be read and set
 * directly.
 */
package app.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView
import ee.almemex.counter.R

/** The views of settings_view2 that SettingsView2 uses. */
class SettingsView2Binding private constructor(val root: View) {
    /**
     * Every id must be in settings_view2 with a matching type. A missing view fails construction
     * with a NullPointerException, and a wrong type fails with a ClassCastException.
     */
    val backupButton: View = root.findViewById(R.id.backupButton)
    val syncButton: View = root.findViewById(R.id.syncButton)
    val signOutButton: View = root.findViewById(R.id.signOutButton)
    val deleteButton: View = root.findViewById(R.id.deleteButton)
    val exportButton: View = root.findViewById(R.id.exportButton)
    val helpButton: View = root.findViewById(R.id.helpButton)
    val promptButton: View = root.findViewById(R.id.promptButton)
    val promptButtonText: TextView = root.findViewById(R.id.promptButtonText)
    val promptLayout: View = root.findViewById(R.id.promptLayout)
    val promptDivider: View = root.findViewById(R.id.promptDivider)
    val promptText: TextView = root.findViewById(R.id.promptText)
    val notifySwitch: CompoundButton = root.findViewById(R.id.notifySwitch)
    val autoSaveSwitch: CompoundButton = root.findViewById(R.id.autoSaveSwitch)
    val modesButton: View = root.findViewById(R.id.modesButton)
    val modesText: TextView = root.findViewById(R.id.modesText)
    val emailText: TextView = root.findViewById(R.id.emailText)
    val uniqueIdText: TextView = root.findViewById(R.id.uniqueIdText)
    val storageLocationText: TextView = root.findViewById(R.id.storageLocationText)
    val languageText: TextView = root.findViewById(R.id.languageText)

    companion object {
        // parent only lends its layout params unless attachToParent is true, in which case the
        // inflated views are also added to it.
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            SettingsView2Binding(inflater.inflate(R.layout.settings_view2, parent, attachToParent))
    }
}
