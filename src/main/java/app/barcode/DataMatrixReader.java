package app.barcode;

import j4.c_2;
import j4.e_2;
import j4.f_2;
import j4.j_2;
import j4.l;
import j4.n_2;
import j4.o_2;
import j4.p_2;

import java.util.List;
import java.util.Map;

import q4.b_2;
import q4.g_2;

import u4.d_2;

public final class DataMatrixReader implements l {

	private static final p_2[] NO_POINTS = new p_2[0];

	private final d_2 decoder = new d_2();


	/**
	 * Samples an axis-aligned symbol at one pixel per module. For example, left 10, right 49 and
	 * module size 4 give (49-10+1)/4 = 10 columns. After the nudge of 2, the samples fall at x =
	 * 12, 16, ... 48.
	 */
	private static b_2 sampleGrid(b_2 image) throws j_2 {

		int[] topLeft = image.k();
		int[] bottomRight = image.f();
		if (topLeft == null || bottomRight == null) {
			throw j_2.a();
		}

		int moduleSize = findModuleSize(topLeft, image);

		int top = topLeft[1];
		int bottom = bottomRight[1];
		int left = topLeft[0];
		int right = bottomRight[0];
		int matrixWidth = (right - left + 1) / moduleSize;
		int matrixHeight = (bottom - top + 1) / moduleSize;
		if (matrixWidth <= 0 || matrixHeight <= 0) {
			throw j_2.a();
		}

		// Push in the "border" by half the module width so that we start
		// sampling in the middle of the module.
		int nudge = moduleSize / 2;
		top += nudge;
		left += nudge;

		// Now just read off the bits
		b_2 bits = new b_2(matrixWidth, matrixHeight);
		for (int y = 0; y < matrixHeight; y++) {
			int iOffset = top + y * moduleSize;
			for (int x = 0; x < matrixWidth; x++) {
				if (image.e(left + x * moduleSize, iOffset)) {
					bits.n(x, y);
				}
			}
		}
		return bits;
	}

	/**
	 * The module size is the length of the run of set pixels that starts at the top-left corner
	 * and runs along its row. This fails if the run reaches the image edge or if the corner pixel
	 * itself is not set.
	 */
	private static int findModuleSize(int[] topLeft, b_2 image) throws j_2 {
		int width = image.l();
		int x = topLeft[0];
		int y = topLeft[1];
		while (x < width && image.e(x, y)) {
			x++;
		}
		if (x == width) {
			throw j_2.a();
		}

		int moduleSize = x - topLeft[0];
		if (moduleSize == 0) {
			throw j_2.a();
		}
		return moduleSize;
	}




    @Override
    public n_2 a(c_2 image) throws j_2, j4.d_2, f_2 {
        return b(image, null);
    }

    @Override
    public n_2 b(c_2 image, Map<e_2, ?> hints) throws j_2, j4.d_2, f_2 {
        q4.e_2 decoderResult;
        p_2[] points;
        // With PURE_BARCODE, the image is sampled directly and no result points are reported.
        // Otherwise the detector locates the symbol first.
        if (hints != null && hints.containsKey(e_2.PURE_BARCODE)) {
            b_2 bits = sampleGrid(image.a());
            decoderResult = decoder.b(bits);
            points = NO_POINTS;
        } else {
            g_2 detectorResult = new v4.a_2(image.a()).c();
            decoderResult = decoder.b(detectorResult.a());
            points = detectorResult.b();
        }
        n_2 result = new n_2(decoderResult.h(), decoderResult.e(), points,
                j4.a_2.DATA_MATRIX);
        List<byte[]> byteSegments = decoderResult.a();
        if (byteSegments != null) {
            result.h(o_2.BYTE_SEGMENTS, byteSegments);
        }
        String ecLevel = decoderResult.b();
        if (ecLevel != null) {
            result.h(o_2.ERROR_CORRECTION_LEVEL, ecLevel);
        }
        return result;
    }

    @Override
    public void c() {

    }

}
