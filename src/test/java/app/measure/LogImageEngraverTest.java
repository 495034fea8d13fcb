/*
 * Saves a 6000 by 200 blue photo at a measured pile's path and engraves one log circle at x 5500.
 * It checks the pixels of the result, then saves the result in the temporary-images folder and
 * gets a content URI for sharing it.
 */
package app.measure;

import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import java.io.File;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import app.timber.model.Measurement;
import ee.almemex.models.LogDetection;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LogImageEngraverTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void measuredPileIsEngravedAndSharedFromTemporaryImages() throws Exception {
        Measurement m = new Measurement();
        m.setPictureName("pile_1");
        m.setExtension("jpg");
        m.setGroupId(0);
        m.setDateTaken(1700000000000L);
        m.setMeasured(true);
        String path = MeasurementStorage.getMeasurementPath(app, m);
        // wider than one strip (5000 px): the picture is decoded in two
        Bitmap photo = Bitmap.createBitmap(6000, 200, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        FileUtils.saveBitmap(photo, path);
        LogDetection log = new LogDetection();
        log.setX(5500);
        log.setY(100);
        log.setPxRadius(50.0);
        LogImageEngraver engraver = new LogImageEngraver(app, path, m);
        engraver.setLogs(Collections.singletonList(log));

        Bitmap engraved = engraver.engrave();
        // The engraved picture is wider than the photo, and its extra area is white, as the
        // bottom-right pixel check shows.
        assertTrue(engraved.getWidth() > 6000);
        // x 5900 is well outside the circle, whose center is 5500 and radius 50, so the photo's
        // blue is still there.
        assertTrue(Color.blue(engraved.getPixel(5900, 100)) > 200);
        // x 5550 lies on the circle's right edge, where the outline is expected to be green.
        assertTrue(Color.green(engraved.getPixel(5550, 100)) > 200);
        assertEquals(Color.WHITE, engraved.getPixel(engraved.getWidth() - 1, 199));

        String sent = StoragePaths.getTempImagesDir(app) + "pile_1_1.jpg";
        // The copy is saved at quality 75, and the size check only shows that bytes were written.
        FileUtils.saveBitmap(engraved, sent, 75);
        assertTrue(new File(sent).length() > 0);
        Uri uri = DeviceUtils.getFileUriForPath(app, sent);
        // The URI authority is the app's file provider, so the file is shared by content URI and
        // not by path.
        assertEquals("ee.almemex.counter.fileProvider", uri.getAuthority());
    }
}
