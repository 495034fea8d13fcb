/*
 * Creates the five tables on first open and fills wood_type and wood_quality from string arrays.
 * Foreign keys are switched on for every connection, which the cascade from measurement to
 * log_detection needs. The companion's projections fix the column order that readers index into,
 * so they must change together with the CREATE statements.
 */
package app.cull

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import ee.almemex.counter.R

/**
 * The app's SQLite database "CounterDB": wood types, wood qualities, measurements, their log
 * detections and the price packages.
 */
class DatabaseHelper(private val context: Context) : SQLiteOpenHelper(context, "CounterDB", null, 1) {

    /**
     * Runs each time a connection opens, before onCreate. SQLite keeps foreign keys off by
     * default, and without this, deleting a measurement would leave its log_detection rows behind.
     */
    override fun onConfigure(db: SQLiteDatabase) {
        db.setForeignKeyConstraintsEnabled(true)
    }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE wood_type (_id INTEGER PRIMARY KEY, name TEXT, account_id INTEGER, hidden INTEGER DEFAULT 0)")
        db.execSQL("CREATE TABLE wood_quality (_id INTEGER PRIMARY KEY, name TEXT, account_id INTEGER, hidden INTEGER DEFAULT 0)")
        db.execSQL(
            "CREATE TABLE measurement (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_id INTEGER, image_id INTEGER, " +
                "image_hash INTEGER, date_taken INTEGER, group_id INTEGER, latitude REAL, longitude REAL, " +
                "picture_name TEXT, uploaded INTEGER DEFAULT 0, api_measurement_id INTEGER, deleted INTEGER DEFAULT 0, " +
                "extension TEXT, comment TEXT, limit_decrease REAL, limit_type INTEGER, timber_type_id INTEGER, " +
                "shipment_code TEXT, version_code INTEGER, date_measured INTEGER, capture_type INTEGER, " +
                "drive_path TEXT, uuid TEXT, measured INTEGER, log_count INTEGER, timber_quality INTEGER, " +
                "log_length REAL, upload_attempts INTEGER)"
        )
        // Each detection belongs to one measurement through measurement_id and is deleted with it.
        db.execSQL(
            "CREATE TABLE log_detection (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "measurement_id INTEGER REFERENCES measurement(_id) ON DELETE CASCADE, x INTEGER, y INTEGER, pixel_radius REAL)"
        )
        // measurement_count and price_per_picture are TEXT, so they come back as the stored
        // strings, while package_price is NUMERIC.
        db.execSQL(
            "CREATE TABLE price (_id INTEGER PRIMARY KEY AUTOINCREMENT, headline TEXT, measurement_count TEXT, " +
                "package_price NUMERIC, price_per_picture TEXT)"
        )
        // The default types and qualities that WoodDataSeeder renames for the device's language.
        seed(db, "wood_type", context.resources.getStringArray(R.array.wood_types_array))
        seed(db, "wood_quality", context.resources.getStringArray(R.array.wood_qualities_array))
    }

    /**
     * Numbers the rows from 1 in array order, so the third name gets _id 3 and an id points at a
     * position in the resource array. The names are read in whatever language the resources
     * resolve to when the database is first created.
     */
    private fun seed(db: SQLiteDatabase, table: String, names: Array<String>) {
        names.forEachIndexed { i, name ->
            val values = ContentValues()
            values.put("_id", i + 1)
            values.put("name", name)
            db.insert(table, null, values)
        }
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }

    /**
     * MEASUREMENT_FULL_PROJECTION lists all 28 measurement columns in the same order as the CREATE
     * statement.
     */
    companion object {
        /** The order that MeasurementMapper reads. */
        @JvmField
        val MEASUREMENT_FULL_PROJECTION = arrayOf(
            "_id", "account_id", "image_id", "image_hash", "date_taken", "group_id", "latitude", "longitude",
            "picture_name", "uploaded", "api_measurement_id", "deleted", "extension", "comment", "limit_decrease",
            "limit_type", "timber_type_id", "shipment_code", "version_code", "date_measured", "capture_type",
            "drive_path", "uuid", "measured", "log_count", "timber_quality", "log_length", "upload_attempts"
        )

        /**
         * Leaves out measurement_id, so a row read with it carries only its own id, position and
         * radius.
         */
        @JvmField
        val LOG_DETECTION_FULL_PROJECTION = arrayOf("_id", "x", "y", "pixel_radius")

        /** Package price, price per picture and measurement count, as PaymentActivity shows them. */
        @JvmField
        val PRICE_PROJECTION = arrayOf("package_price", "price_per_picture", "measurement_count", "headline")
    }
}
