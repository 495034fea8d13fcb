package app.measure

import android.content.ContentProviderOperation
import android.content.Context
import android.content.OperationApplicationException
import android.os.RemoteException
import app.tools.DataSeeder
import ee.almemex.counter.R
import ee.almemex.db.MyContentProvider

/**
 * Overwrites the names of the seeded wood type and wood quality rows with the strings from the
 * current resources, in one content-provider batch.
 */
class WoodDataSeeder : DataSeeder {

    override fun seed(context: Context) {
        val operations = ArrayList<ContentProviderOperation>()

        // wood types
        val woodTypes = context.resources.getStringArray(R.array.wood_types_array)
        // Row ids start at 1, so array index i updates _id i+1; index 0 goes to _id 1, and the
        // array needs at least 10 entries.
        for (i in 0..9) {
            operations.add(ContentProviderOperation.newUpdate(MyContentProvider.woodTypeUri)
                .withValue("name", woodTypes[i])
                .withSelection("_id = ?", arrayOf((1 + i).toString()))
                .build())
        }

        // wood qualities
        val woodQualities = context.resources.getStringArray(R.array.wood_qualities_array)
        // Same pattern for the five quality rows, ids 1 to 5.
        for (i in 0..4) {
            operations.add(ContentProviderOperation.newUpdate(MyContentProvider.woodQualityUri)
                .withValue("name", woodQualities[i])
                .withSelection("_id = ?", arrayOf((1 + i).toString()))
                .build())
        }

        // Failures only print a stack trace; seed returns normally either way.
        try {
            context.contentResolver.applyBatch("ee.almemex.counter.AlmeMex", operations)
        } catch (e: RemoteException) {
            e.printStackTrace()
        } catch (e: OperationApplicationException) {
            e.printStackTrace()
        }
    }
}
