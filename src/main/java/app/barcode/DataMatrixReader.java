/*
 * Decodes Data Matrix symbols with ZXing's decoder. With the PURE_BARCODE hint, sampleGrid reads
 * modules directly from the image's bounding box, using a module size taken from the first black
 * run at the top-left. Otherwise the ZXing Detector locates and samples the symbol. Either bit
 * grid goes to the same Decoder, and the result carries the text, the raw bytes, the corner points
 * (an empty array in pure mode) and any byte segments or error-correction level as metadata.
 */
package app.barcode;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DecoderResult;
import com.google.zxing.common.DetectorResult;
import com.google.zxing.datamatrix.decoder.Decoder;
import com.google.zxing.datamatrix.detector.Detector;

import java.util.List;
import java.util.Map;

public final class DataMatrixReader implements Reader {

	private static final ResultPoint[] NO_POINTS = new ResultPoint[0];

	private final Decoder decoder = new Decoder();


	/**
	 * Assumes an upright, unskewed symbol that fills the black bounding box. Counts truncate, so a
	 * box from 0 to 39 with module size 4 gives 40/4 = 10 columns. After the nudge of 2, samples
	 * are taken at x = 2, 6, …, 38, the centre of each module.
	 */
	private static BitMatrix sampleGrid(BitMatrix image) throws NotFoundException {

		int[] topLeft = image.getTopLeftOnBit();
		int[] bottomRight = image.getBottomRightOnBit();
		if (topLeft == null || bottomRight == null) {
			throw NotFoundException.getNotFoundInstance();
		}

		int moduleSize = findModuleSize(topLeft, image);

		int top = topLeft[1];
		int bottom = bottomRight[1];
		int left = topLeft[0];
		int right = bottomRight[0];
		int matrixWidth = (right - left + 1) / moduleSize;
		int matrixHeight = (bottom - top + 1) / moduleSize;
		if (matrixWidth <= 0 || matrixHeight <= 0) {
			throw NotFoundException.getNotFoundInstance();
		}

		// Push in the "border" by half the module width so that we start
		// sampling in the middle of the module.
		int nudge = moduleSize / 2;
		top += nudge;
		left += nudge;

		// Now just read off the bits
		BitMatrix bits = new BitMatrix(matrixWidth, matrixHeight);
		for (int y = 0; y < matrixHeight; y++) {
			int iOffset = top + y * moduleSize;
			for (int x = 0; x < matrixWidth; x++) {
				if (image.get(left + x * moduleSize, iOffset)) {
					bits.set(x, y);
				}
			}
		}
		return bits;
	}

	/**
	 * Walks right from the top-left black pixel until the first white one. In a Data Matrix symbol
	 * the top edge alternates, so this run spans one module. If no white pixel is found before the
	 * image edge, the symbol counts as not found.
	 */
	private static int findModuleSize(int[] topLeft, BitMatrix image) throws NotFoundException {
		int width = image.getWidth();
		int x = topLeft[0];
		int y = topLeft[1];
		while (x < width && image.get(x, y)) {
			x++;
		}
		if (x == width) {
			throw NotFoundException.getNotFoundInstance();
		}

		int moduleSize = x - topLeft[0];
		if (moduleSize == 0) {
			throw NotFoundException.getNotFoundInstance();
		}
		return moduleSize;
	}




    @Override
    public Result decode(BinaryBitmap image) throws NotFoundException, ChecksumException, FormatException {
        return decode(image, null);
    }

    @Override
    public Result decode(BinaryBitmap image, Map<DecodeHintType, ?> hints) throws NotFoundException, ChecksumException, FormatException {
        DecoderResult decoderResult;
        ResultPoint[] points;
        // Only the presence of the key matters; its value is never read.
        if (hints != null && hints.containsKey(DecodeHintType.PURE_BARCODE)) {
            BitMatrix bits = sampleGrid(image.getBlackMatrix());
            decoderResult = decoder.decode(bits);
            points = NO_POINTS;
        } else {
            DetectorResult detectorResult = new Detector(image.getBlackMatrix()).detect();
            decoderResult = decoder.decode(detectorResult.getBits());
            points = detectorResult.getPoints();
        }
        Result result = new Result(decoderResult.getText(), decoderResult.getRawBytes(), points,
                BarcodeFormat.DATA_MATRIX);
        List<byte[]> byteSegments = decoderResult.getByteSegments();
        if (byteSegments != null) {
            result.putMetadata(ResultMetadataType.BYTE_SEGMENTS, byteSegments);
        }
        String ecLevel = decoderResult.getECLevel();
        if (ecLevel != null) {
            result.putMetadata(ResultMetadataType.ERROR_CORRECTION_LEVEL, ecLevel);
        }
        return result;
    }

    @Override
    public void reset() {

    }

}
