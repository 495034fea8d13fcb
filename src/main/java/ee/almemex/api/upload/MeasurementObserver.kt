package ee.almemex.api.upload

import android.content.Context
import android.database.ContentObserver
import android.database.Cursor
import android.os.Handler
import android.os.Looper
import ee.almemex.db.MyContentProvider

/**
 * Observes the database for changes with pending upload measurements.
 *
 * @constructor Constructs the observer and provides a list of
 * upload-pending measurement IDs through the [listener].
 */
internal class MeasurementObserver(
    private val context: Context,
    private val listener: (List<Int>) -> Unit)
:   ContentObserver(Handler(Looper.getMainLooper())) {

    /**
     * Runs a database query to extract the IDs of pending measurements
     */
    fun queryPendingIds(): List<Int> {
        val result = mutableListOf<Int>()

        // Rows with fewer upload attempts come first, and older dates break ties. The !! throws if
        // the provider returns a null cursor.
        val cursor: Cursor = context.contentResolver.query(
            MyContentProvider.measurementUri,
            arrayOf("_id"),
            "uploaded = 0 " +
            "AND measured = 1",
            null,
            "upload_attempts, date_taken")!!

        while (cursor.moveToNext()) {
            result += cursor.getInt(0)
        }
        cursor.close()

        return result
    }

    /**
     * Registers content observer that listens
     * for changes on the measurement content URI.
     */
    fun register(context: Context) {
        // With notifyForDescendants false, changes to URIs below the measurement URI are not
        // observed.
        context.contentResolver.registerContentObserver(
            MyContentProvider.measurementUri,
            false,
            this)
    }

    fun unregister(context: Context) {
        context.contentResolver.unregisterContentObserver(this)
    }

    override fun onChange(selfChange: Boolean) {
        // Every change sends the whole pending list again. It replaces any list the uploader has
        // not yet taken.
        listener(queryPendingIds())
    }
}
