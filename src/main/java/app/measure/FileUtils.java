/*
 * Wraps java.io, BitmapFactory and OpenCV for the app's file work, and copies and writes overwrite
 * an existing target. copyFile with File arguments logs failures, and copyFile with Strings throws
 * IOException. The other writers and readers wrap IOException in RuntimeException, and the
 * decoders pass on BitmapFactory's null.
 */
package app.measure;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;

import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File and image helpers. Writes create the missing parent folders first.
 */
public class FileUtils {

	public static boolean fileExists(String path) {
		return new File(path).exists();
	}

	public static void ensureDirectory(String path) {
		new File(path).mkdirs();
	}

	/** Deletes the files directly inside the folder; the folder stays. */
	public static void clearDirectory(String path) {
		// listFiles gives null when the path is not a readable folder, and then nothing happens.
		// An empty subfolder is removed too, but a non-empty one stays, because File.delete
		// removes only empty folders.
		File[] files = new File(path).listFiles();
		if (files == null) return;
		for (File file : files) {
			file.delete();
		}
	}

	public static void copyFile(String src, String dst) throws IOException {
		copy(new File(src), new File(dst));
	}

	/** A failed copy is logged, not thrown. */
	public static void copyFile(File src, File dst) {
		try {
			copy(src, dst);
		} catch (IOException e) {
			AppLog.logWarningWithException("copy failed: " + src, e);
		}
	}

	/** Renames when it can, else copies and deletes the source. */
	public static void moveFile(String src, String dst) {
		File from = new File(src);
		File to = new File(dst);
		to.getParentFile().mkdirs();
		// renameTo fails across file systems, such as device storage to a removable card, and the
		// copy then covers that case. A failed copy throws before the delete, so the source is
		// kept.
		if (!from.renameTo(to)) {
			try {
				copy(from, to);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			from.delete();
		}
	}

	private static void copy(File src, File dst) throws IOException {
		dst.getParentFile().mkdirs();
		try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
			byte[] buffer = new byte[8192];
			int n;
			// read returns -1 at the end of the file, which ends the loop, and each chunk of up to
			// 8192 bytes is written as it is read.
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
		}
	}

	public static byte[] readBytes(String path) {
		File file = new File(path);
		// The buffer is sized from the file's length, and readFully either fills all of it or
		// throws.
		byte[] bytes = new byte[(int) file.length()];
		try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
			in.readFully(bytes);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return bytes;
	}

	public static void writeBytes(String path, byte[] bytes) {
		File file = new File(path);
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			out.write(bytes);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public static void saveBitmap(Bitmap bitmap, String path) {
		// 90 is the JPEG quality used when none is given.
		saveBitmap(bitmap, path, 90);
	}

	/** Saved as JPEG at the given quality (0-100). */
	public static void saveBitmap(Bitmap bitmap, String path, int quality) {
		File file = new File(path);
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public static void saveMat(Mat mat, String path) {
		new File(path).getParentFile().mkdirs();
		// imwrite picks the image format from the path's extension.
		Imgcodecs.imwrite(path, mat);
	}

	/** The picture's width and height, or null when it can't be read. */
	public static Size readImageSize(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Only the header is read, so no pixel memory is used.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}
		return new Size(options.outWidth, options.outHeight);
	}

	/** A mutable bitmap, so it can be drawn on. */
	public static Bitmap decodeBitmap(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inMutable = true;
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * Decoded at the largest power-of-two reduction that still covers reqWidth x reqHeight, so
	 * memory stays bounded.
	 */
	public static Bitmap decodeSampledBitmap(String path, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sampleSize = 1;
		// Doubles while one more halving still covers the request. 4000x3000 asked for 1000x750
		// goes 1, 2, 4 and stops, since 8 would give 500 wide, and a picture smaller than asked
		// stays at 1.
		while (options.outWidth / (sampleSize * 2) >= reqWidth && options.outHeight / (sampleSize * 2) >= reqHeight) {
			sampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeFile(path, options);
	}

	/** Exactly width x height: scaled down and cut to the centre. */
	public static Bitmap decodeScaledBitmap(String path, int width, int height) {
		// Sampling first keeps the full-size picture out of memory before the crop.
		return ThumbnailUtils.extractThumbnail(decodeSampledBitmap(path, width, height), width, height);
	}
}
