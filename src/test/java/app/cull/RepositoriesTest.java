/*
 * Robolectric tests of the measurement and detection repositories taken from the AppComponent
 * singleton. pile builds a measurement with every checked field filled. The first test stores it,
 * reads it back, updates it and marks it deleted. The second saves detections twice for one
 * measurement and expects only the last set back.
 */
package app.cull;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.timber.model.Measurement;
import app.tools.AppComponent;
import ee.almemex.models.LogDetection;

@RunWith(RobolectricTestRunner.class)
public class RepositoriesTest {
    private final MeasurementRepository measurements = AppComponent.getInstance().getMeasurementRepository();
    private final DetectionRepository detections = AppComponent.getInstance().getDetectionRepository();

    private Measurement pile(String name) {
        Measurement m = new Measurement();
        m.setAccountId(0);
        // The next image id is taken before storing, and after the first put the test expects the
        // next one to be 2.
        m.setImageId(measurements.nextImageId());
        m.setPictureName(name);
        m.setDateTaken(1700000000000L);
        m.setGroupId(2);
        m.setLatitude(58.38);
        m.setLogLength(3.5);
        m.setShipmentNumber("S-7");
        m.setApiMeasurementId(41);
        return m;
    }

    @Test
    public void measurementRoundTrip() {
        Measurement m = pile("pile_1");
        measurements.put(m, false);
        // A put with false gives the new measurement its id.
        assertNotNull(m.getId());
        assertEquals(2, measurements.nextImageId());

        Measurement read = measurements.get(m.getId());
        assertEquals("pile_1", read.getPictureName());
        assertEquals(Long.valueOf(1700000000000L), read.getDateTaken());
        assertEquals(Integer.valueOf(2), read.getGroupId());
        assertEquals(58.38, read.getLatitude(), 0);
        assertEquals(3.5, read.getLogLength(), 0);
        assertEquals("S-7", read.getShipmentNumber());

        // an update that skips the server id keeps the stored one
        read.setApiMeasurementId(99);
        read.setComment("edited");
        // With true, the comment change is stored while the api id set to 99 is not, as the
        // asserts below show.
        measurements.put(read, true);
        Measurement again = measurements.get(m.getId());
        assertEquals("edited", again.getComment());
        assertEquals(Integer.valueOf(41), again.getApiMeasurementId());

        // Marking deleted hides the row from count(false) while getAll(true) still returns it, so
        // deletion is a flag and not removal.
        measurements.markDeleted(again);
        assertEquals(0, measurements.count(false));
        assertEquals(1, measurements.getAll(true).size());
        // An unknown id throws RepositoryException instead of returning null.
        assertThrows(RepositoryException.class, () -> measurements.get(12345));
    }

    @Test
    public void detectionsReplaceTheMeasurementsOwn() {
        Measurement m = pile("pile_2");
        measurements.put(m, false);
        detections.save(m, Arrays.asList(detection(10, 20, 4.5), detection(30, 40, 6.0)));
        // Saving again for the same measurement replaces the earlier two detections, so only this
        // one is read back.
        detections.save(m, Arrays.asList(detection(1, 2, 3.0)));

        List<LogDetection> read = detections.load(m);
        assertEquals(1, read.size());
        assertEquals(Integer.valueOf(1), read.get(0).getX());
        assertEquals(Integer.valueOf(2), read.get(0).getY());
        assertEquals(3.0, read.get(0).getPxRadius(), 0);
    }

    private LogDetection detection(int x, int y, double radius) {
        LogDetection d = new LogDetection();
        d.setX(x);
        d.setY(y);
        d.setPxRadius(radius);
        return d;
    }
}
