/*
 * Checks MyContentProvider through the application's ContentResolver. For five table uris the test
 * inserts a row, counts the rows, updates the new row and deletes it. It checks which operations
 * throw IllegalArgumentException and that wood types and qualities arrive already seeded. values()
 * builds ContentValues from alternating column and value arguments, and count() runs a query and
 * closes the cursor.
 */
package ee.almemex.db;

import static org.junit.Assert.*;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyContentProviderTest {
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    private ContentValues values(Object... pairs) {
        ContentValues v = new ContentValues();
        // Arguments must come in pairs, since an odd count runs past the end on the last key;
        // every value is stored as a String, so 12 becomes "12".
        for (int i = 0; i < pairs.length; i += 2) v.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        return v;
    }

    private int count(Uri uri, String selection) {
        // try-with-resources closes the cursor even when getCount throws.
        try (Cursor c = resolver.query(uri, null, selection, null, null)) {
            return c.getCount();
        }
    }

    @Test
    public void eachTableTakesInsertQueryUpdateDelete() {
        Object[][] rows = {
                {MyContentProvider.woodTypeUri, "name", "Oak"},
                {MyContentProvider.woodQualityUri, "name", "Veneer"},
                {MyContentProvider.measurementUri, "picture_name", "pile"},
                {MyContentProvider.logDetectionUri, "x", 12},
                {MyContentProvider.priceUri, "headline", "Small"},
        };
        for (Object[] row : rows) {
            Uri uri = (Uri) row[0];
            String column = (String) row[1];
            // The count before the insert may be nonzero, so the checks compare against it rather
            // than against zero.
            int before = count(uri, null);
            Uri inserted = resolver.insert(uri, values(column, row[2]));
            // The returned uri ends in the new row's id, which must be positive.
            long id = Long.parseLong(inserted.getLastPathSegment());
            assertTrue(uri + " inserted", id > 0);
            assertEquals(before + 1, count(uri, null));
            // Price rows skip the update step because the provider refuses price updates, as the
            // next test shows.
            if (uri != MyContentProvider.priceUri) {
                // The selection is built by concatenating the id, and exactly one row must change.
                assertEquals(1, resolver.update(uri, values(column, "changed"), "_id = " + id, null));
                assertEquals(1, count(uri, column + " = 'changed'"));
            }
            assertEquals(1, resolver.delete(uri, "_id = " + id, null));
            assertEquals(before, count(uri, null));
        }
    }

    @Test
    public void refusesPriceUpdatesAndBulkInsertOutsideMeasurementsAndDetections() {
        assertThrows(IllegalArgumentException.class,
                () -> resolver.update(MyContentProvider.priceUri, values("headline", "x"), null, null));
        assertThrows(IllegalArgumentException.class,
                () -> resolver.bulkInsert(MyContentProvider.woodTypeUri, new ContentValues[]{values("name", "x")}));
        assertThrows(IllegalArgumentException.class,
                () -> resolver.query(Uri.parse("content://ee.almemex.counter.AlmeMex/other"), null, null, null, null));

        ContentValues[] detections = {values("x", 1, "y", 2), values("x", 3, "y", 4)};
        assertEquals(2, resolver.bulkInsert(MyContentProvider.logDetectionUri, detections));
        // Measurements take a bulk insert just as detections do, and each call reports the number
        // of rows added.
        assertEquals(2, resolver.bulkInsert(MyContentProvider.measurementUri,
                new ContentValues[]{values("picture_name", "a"), values("picture_name", "b")}));
        // Two rows only holds if the measurement table starts the test empty.
        assertEquals(2, count(MyContentProvider.measurementUri, null));
    }

    @Test
    public void seedsTheBuiltInWoodTypesAndQualities() {
        // 10 wood types and 5 qualities exist before any insert.
        assertEquals(10, count(MyContentProvider.woodTypeUri, null));
        assertEquals(5, count(MyContentProvider.woodQualityUri, null));
    }
}
