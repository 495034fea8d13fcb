/*
 * Keeps one shared in-memory list of debug lines for the process, built from the application
 * context so that no Activity is held. add appends under the list's lock and then tells the single
 * listener, on the caller's thread. saveCrashLog copies the list under the same lock and writes it
 * out.
 */
package app.debug

import android.content.Context
import java.io.File

/**
 * The app's debug log: lines kept in memory, shown by the debug menu through its listener, and
 * written to a file when the app crashes.
 */
class DebugLogs private constructor(private val context: Context) {

    interface Listener {
        fun onLogAdded(line: String)
    }

    private val lines = ArrayList<String>()
    private var listener: Listener? = null

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    fun add(line: String) {
        synchronized(lines) { lines.add(line) }
        listener?.onLogAdded(line)
    }

    companion object {
        private var instance: DebugLogs? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): DebugLogs =
            instance ?: DebugLogs(context.applicationContext).also { instance = it }

        /** Writes the kept lines to crash_log.txt in the app's files folder. */
        @JvmStatic
        fun saveCrashLog(context: Context) {
            val logs = getInstance(context)
            val text = synchronized(logs.lines) { logs.lines.joinToString("\n") }
            // writeText replaces any earlier crash_log.txt rather than appending to it.
            File(context.filesDir, "crash_log.txt").writeText(text)
        }
    }
}
