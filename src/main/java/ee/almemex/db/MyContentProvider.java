/*
 * Exposes five SQLite tables to content resolvers, each reached through one of the public content
 * URIs below. Every public method maps the URI to an integer code with uriMatcher, turns that code
 * into a table name with tableName, and then runs the matching SQLite call on the helper's
 * database. Writes turn on foreign key enforcement first. They then notify observers of the
 * changed URI so cursors returned by query can refresh, and for every table except log_detection
 * they call the post-operation hooks. applyBatch wraps a batch of operations in one transaction,
 * and bulkInsert does the same for measurement and log_detection rows.
 */
package ee.almemex.db;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import app.cull.DatabaseHelper;

import java.util.ArrayList;

/**
 * Content provider for the wood type, wood quality, measurement, log detection and price tables.
 */
public class MyContentProvider extends ContentProvider {

    /**
     * Public URIs that clients pass to query and the write methods; each path matches one addURI
     * registration below and one table of the same name.
     */
    public static final Uri woodTypeUri = Uri.parse("content://ee.almemex.counter.AlmeMex/wood_type");
    public static final Uri woodQualityUri = Uri.parse("content://ee.almemex.counter.AlmeMex/wood_quality");
    public static final Uri measurementUri = Uri.parse("content://ee.almemex.counter.AlmeMex/measurement");
    public static final Uri logDetectionUri = Uri.parse("content://ee.almemex.counter.AlmeMex/log_detection");
    public static final Uri priceUri = Uri.parse("content://ee.almemex.counter.AlmeMex/price");

    /**
     * Maps each table path to the integer code (5, 7, 13, 23, 29) that every switch in this class
     * and tableName keys on; a URI with any other path matches as NO_MATCH, which is -1.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        uriMatcher.addURI("ee.almemex.counter.AlmeMex", "wood_type", 5);
        uriMatcher.addURI("ee.almemex.counter.AlmeMex", "wood_quality", 7);
        uriMatcher.addURI("ee.almemex.counter.AlmeMex", "measurement", 13);
        uriMatcher.addURI("ee.almemex.counter.AlmeMex", "log_detection", 23);
        uriMatcher.addURI("ee.almemex.counter.AlmeMex", "price", 29);
    }

    private DatabaseHelper databaseHelper;

    @Override
    public boolean onCreate() {
        // Only constructs the helper here; each operation asks it for a readable or writable
        // database when it runs.
        databaseHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        final SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        // An unmatched URI yields -1, and tableName then throws "Id -1 does not exist" before the
        // switch below is reached.
        int uriType = uriMatcher.match(uri);
        String table = tableName(uriType);
        switch (uriType) {
            case 5: // wood_type
            case 7: // wood_quality
            case 23: // log_detection
            case 29: // price
            case 13: // measurement
                queryBuilder.setTables(table);
                break;
            default:
                throw new IllegalArgumentException("Invalid URI for query: " + uri);
        }
        SQLiteDatabase sqLiteDatabase = databaseHelper.getReadableDatabase();
        // No grouping or having clause is applied; selection, selectionArgs and sortOrder go
        // straight to the builder for the single table.
        Cursor cursor = queryBuilder.query(sqLiteDatabase, projection, selection, selectionArgs, null, null, sortOrder);
        ContentResolver contentResolver = getContext().getContentResolver();
        // Registers the cursor on the query URI, so notifyChange calls from insert, update, delete
        // and bulkInsert on that URI tell its observers to reload.
        cursor.setNotificationUri(contentResolver, uri);
        return cursor;
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {

        SQLiteDatabase sqLiteDB = databaseHelper.getWritableDatabase();
        // super.applyBatch applies each operation through this provider's insert, update or
        // delete, so all of them fall inside this transaction; if any one throws,
        // setTransactionSuccessful is skipped and endTransaction in the finally block rolls the
        // whole batch back.
        sqLiteDB.beginTransaction();
        try {
            ContentProviderResult[] result = super.applyBatch(operations);
            sqLiteDB.setTransactionSuccessful();
            return result;
        } finally {
            sqLiteDB.endTransaction();
        }
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] contentValues) {

        int uriType = uriMatcher.match(uri);
        String table = tableName(uriType);
        // Only measurement and log_detection accept bulk inserts; a URI for any other table throws
        // here.
        switch (uriType) {
            case 13:
            case 23: {
                SQLiteDatabase db = databaseHelper.getWritableDatabase();
                int numInserted = 0;
                // One transaction around the whole array writes all rows in a single commit
                // instead of one commit per row.
                db.beginTransaction();
                for (ContentValues value : contentValues) {
                    long rowId = db.insert(table, null, value);
                    // insert returns -1 when a row fails instead of throwing, so only successful
                    // rows are counted: three values with one rejected row return 2. An empty
                    // array commits nothing and returns 0.
                    if (rowId != -1) {
                        numInserted++;
                    }
                }
                db.setTransactionSuccessful();
                db.endTransaction();
                // Observers are notified once after the commit, not once per row.
                notifyUriChanged(uri, uriType);
                return numInserted;
            }
            default:
                throw new IllegalArgumentException("No implementation for uri " + uri.toString());
        }
    }


    /**
     * Converts a uriMatcher code to its table name; any other code, including -1 for an unmatched
     * URI, throws IllegalArgumentException.
     */
    private String tableName(int uriType) {

        switch (uriType) {
            case 5: // wood_type
                return "wood_type";
            case 7: // wood_quality
                return "wood_quality";
            case 23: // log_detection
                return "log_detection";
            case 29: // price
                return "price";
            case 13:
                //measurement
                return "measurement";
        }

        throw new IllegalArgumentException("Id " + uriType + " does not exist");
    }


    @Override
    public String getType(Uri uri) {

        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {

        int uriType = uriMatcher.match(uri);
        SQLiteDatabase db = databaseHelper.getWritableDatabase();

        // Turns on SQLite foreign key enforcement for this connection before writing, so
        // constraint checks and any cascades declared in the schema apply to the insert.
        db.execSQL("PRAGMA foreign_keys=ON");

        String table = tableName(uriType);
        long rowId;

        Uri newUri;
        switch (uriType) {
            case 5: // wood_type
            case 7: // wood_quality
                // CONFLICT_REPLACE deletes any existing row that clashes on a unique or primary
                // key and inserts the new one, so inserting a wood type or quality again with the
                // same key overwrites it instead of failing.
                rowId = db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
                // The returned URI holds only the table and the row id, for example "wood_type/4",
                // with no scheme or authority; a failed insert gives a row id of -1.
                newUri = Uri.parse(table + "/" + rowId);
                break;
            case 13:
            case 23: // log_detection
            case 29: // price
                // A plain insert returns -1 on failure rather than throwing, and that -1 ends up
                // in the returned URI.
                rowId = db.insert(table, null, values);
                newUri = Uri.parse(table + "/" + rowId);
                break;

            default:
                throw new IllegalArgumentException("Invalid URI for insert: " + uri);
        }

        // Notify listener of changes
        if (uriType == 13) {
            // For measurement changes, measurementUri is notified directly, and notifyUriChanged
            // below then notifies the URI the caller passed.
            Context ctx = getContext();
            ContentResolver contentResolver = ctx.getContentResolver();
            contentResolver.notifyChange(measurementUri, null);
        }
        notifyUriChanged(uri, uriType);

        // The hooks run for every table except log_detection, and only after the notifications
        // have been sent.
        if (isNotLogDetection(uriType)) {
            afterInsert(table, values, rowId);
        }

        return newUri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {

        int uriType = uriMatcher.match(uri);
        SQLiteDatabase sqLiteDatabase = databaseHelper.getWritableDatabase();
        // As in insert, foreign keys are enforced, so deleting a referenced row is subject to the
        // schema's constraints.
        sqLiteDatabase.execSQL("PRAGMA foreign_keys=ON");
        String table = tableName(uriType);
        int rowsDeleted;

        switch (uriType) {
            case 5: // wood_type
            case 7: // wood_quality
            case 13: // measurement
            case 23: // log_detection
            case 29: // price
                // A null selection deletes every row of the table; the return value is the number
                // of rows removed.
                rowsDeleted = sqLiteDatabase.delete(table, selection, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Invalid URI for delete: " + uri);
        }

        if (uriType == 13) {
            Context ctx = getContext();
            ContentResolver contentResolver = ctx.getContentResolver();
            contentResolver.notifyChange(measurementUri, null);
        }
        notifyUriChanged(uri, uriType);

        if (isNotLogDetection(uriType)) {
            afterDelete(table, selection, selectionArgs, rowsDeleted);
        }

        return rowsDeleted;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int uriType = uriMatcher.match(uri);
        SQLiteDatabase sqLiteDatabase = databaseHelper.getWritableDatabase();
        sqLiteDatabase.execSQL("PRAGMA foreign_keys=ON");
        String table = tableName(uriType);
        int rowsUpdated;

        // price is not listed, so an update on the price URI throws IllegalArgumentException; the
        // other four tables update with the caller's selection.
        switch (uriType) {
            case 5: // wood_type
            case 7: // wood_quality
            case 13: // measurement
            case 23: // log_detection
                rowsUpdated = sqLiteDatabase.update(table, values, selection, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Invalid URI for update: " + uri);
        }

        if (uriType == 13) {
            Context ctx = getContext();
            ContentResolver contentResolver = ctx.getContentResolver();
            contentResolver.notifyChange(measurementUri, null);
        }
        notifyUriChanged(uri, uriType);

        if (isNotLogDetection(uriType)) {
            afterUpdate(table, values, selection, selectionArgs, rowsUpdated);
        }
        return rowsUpdated;
    }

    /**
     * True for every code except 23, log_detection; used to skip the post-operation hooks for that
     * table.
     */
    private boolean isNotLogDetection(int uriType) {
        return uriType != 23;
    }

    private void notifyUriChanged(Uri uri, int uriType) {
        // Passes no observer to exclude, so every observer registered on the URI, including
        // cursors returned by query, is notified.
        getContext().getContentResolver().notifyChange(uri, null);
    }

    // Post-operation hooks; currently empty.

    private void afterInsert(String table, ContentValues values, long rowId) {
    }

    private void afterDelete(String table, String selection, String[] selectionArgs, int rowsDeleted) {
    }

    private void afterUpdate(String table, ContentValues values, String selection, String[] selectionArgs, int rowsUpdated) {
    }
}
