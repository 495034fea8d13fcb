/*
 * Opens a cancelable dialog with an empty message and takes the debug log's single listener slot,
 * so only lines added afterwards appear. Each line is posted to the view's thread because add can
 * run on any thread, and dismissing the dialog clears the listener.
 */
package app.debug

import android.content.Context
import android.widget.TextView
import app.dialogs.AlertDialogs
import ee.almemex.counter.R

/** The hidden debug menu: the debug log's lines, shown as they are added while it is open. */
object DebugMenu {

    @JvmStatic
    fun open(context: Context) {
        val alert = AlertDialogs.createMessageDialog(context, "", true)
        val text = alert.findViewById<TextView>(R.id.dialogMessage)
        val logs = DebugLogs.getInstance(context)
        logs.setListener(object : DebugLogs.Listener {
            override fun onLogAdded(line: String) {
                text.post { text.append(line + "\n") }
            }
        })
        alert.setOnDismissListener { logs.setListener(null) }
        alert.show()
    }
}
