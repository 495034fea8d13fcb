/*
 * Checks that splitByPerimeter keeps the logs whose point lies within a 100 by 100 square. A point
 * on the edge counts as inside, and the inside list keeps the input order.
 */
package app.geometry;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Point;
import org.robolectric.RobolectricTestRunner;

import app.timber.model.Sample;

@RunWith(RobolectricTestRunner.class)
public class PerimeterSplitterTest {
    static {
        // The static block loads the OpenCV native library when the class is loaded, before any
        // test runs.
        System.loadLibrary("opencv_java3");
    }

    private static Sample log(float x, float y) {
        Sample log = new Sample();
        log.setPointX(x);
        log.setPointY(y);
        return log;
    }

    @Test
    public void onlyTheLogsInsideThePerimeterAreKept() {
        // The three logs share y 50: x 50 is inside, x 100 lies on the right edge and x 150 is
        // outside.
        Sample inside = log(50, 50), onTheEdge = log(100, 50), outside = log(150, 50);
        SplitDetections split = PerimeterSplitter.splitByPerimeter(Arrays.asList(inside, onTheEdge, outside),
                Arrays.asList(new Point(0, 0), new Point(100, 0), new Point(100, 100), new Point(0, 100)));
        assertEquals(Arrays.asList(inside, onTheEdge), split.getInside());
    }
}
