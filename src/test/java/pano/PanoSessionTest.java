package pano;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PanoSessionTest {

    @Test
    public void twoShotsAreStitchedIntoOnePictureAsWideAsBoth() {
        PanoSession session = PanoSession.create();
        Mat left = new Mat(20, 30, CvType.CV_8UC3, new Scalar(255, 0, 0));
        Mat right = new Mat(20, 40, CvType.CV_8UC3, new Scalar(0, 0, 255));
        session.startSession(RuntimeEnvironment.getApplication(), 30, 20, 30, 20);
        assertEquals(0, (int) session.detectPano(left.getNativeObjAddr())[9]);
        assertEquals(0, (int) session.detectPano(right.getNativeObjAddr())[9]);
        session.stopCapture();

        assertTrue(session.isComplete());
        Mat pano = session.getMat();
        assertEquals(70, pano.cols());
        assertEquals(20, pano.rows());
        assertEquals(255, pano.get(10, 29)[0], 0);
        assertEquals(255, pano.get(10, 30)[2], 0);
    }
}
