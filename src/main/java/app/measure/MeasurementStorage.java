/*
 * Resolves where measurement images, thumbnails, temp images and the database live, and performs
 * file operations on them. Images go into a group folder inside the measurement's drive path when
 * that path exists, and otherwise inside the data dir. Thumbnails always go into the same group
 * folder names in internal files storage. makeNameUnique counts a picture name up until no file of
 * that name exists in the image folder.
 */
package app.measure;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import ee.almemex.counter.R;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.timber.model.Measurement;

@SuppressWarnings("ConstantConditions")
public class MeasurementStorage extends StoragePaths {
	public static void exportDatabase(Context context, File toFile) {
		File fromFile = getDatabaseFile(context);
		FileUtils.copyFile(fromFile,toFile);
	}

	public static void saveThumbnail(Context context, String imagePath, Measurement m) {
		// The thumbnail is scaled to the square size of the results list preview dimension and
		// written to getThumbnailPath.
		int size = (int) context.getResources().getDimension(R.dimen.resultsActivity_pileList_preview_size);
		Bitmap bitmap = FileUtils.decodeScaledBitmap(imagePath, size, size);
		String previewPath = getThumbnailPath(context, m);
		FileUtils.saveBitmap(bitmap, previewPath);
	}

	public static String getActiveDir(Context context) {
		return getTempImagesDir(context) + "Active/";
	}

	public static String getActiveImagePath(Context context) {
		return getActiveDir(context) + "active.jpg";
	}

	public static File getExternalDbFile() {
		File extDir = Environment.getExternalStorageDirectory();
		return new File(extDir, "CounterDB.sqlite");
	}

	public static File getDatabaseFile(Context context) {
		return context.getDatabasePath("CounterDB");
	}

	public static String getGroupDir(Context context, int groupId) {
		return getGroupDirFor(context, groupId, null);
	}

	public static String getGroupDirFor(Context context, int groupId, String dataDirPath) {
		String dataDir;
		// A drive path that is set but no longer exists falls back to the default data dir instead
		// of failing.
		if (dataDirPath != null && FileUtils.fileExists(dataDirPath)) {
			dataDir = dataDirPath;
		} else {
			dataDir = getDataDir(context);
		}
		// Group ids 0 to 3 map to Inventory, Incoming, Outgoing and Uncategorized; any other id
		// throws.
		switch (groupId) {
			case 0:
				return dataDir + "Inventory/";
			case 1:
				return dataDir + "Incoming/";
			case 2:
				return dataDir + "Outgoing/";
			case 3:
				return dataDir + "Uncategorized/";
			default:
				throw new IllegalArgumentException("The measurement group '" + groupId + "' does not exist");
		}
	}

	public static String getMeasurementDir(Context context, Measurement m) {
		return getGroupDirFor(context, m.getGroupId(), m.getDrivePath());
	}

	public static String getMeasurementPath(Context context, Measurement m) {
		String dir = getMeasurementDir(context, m);
		return buildMeasurementPath(m, dir);
	}

	public static String buildMeasurementPath(Measurement m, String dir) {
		return dir + m.getPictureName() + "." + m.getExtension();
	}

	public static String getDefaultGroupDir(Context context, int groupId) {
		// Uses internal files storage rather than the data dir, so thumbnails live there wherever
		// the image itself is.
		String filesDir = getFilesDirPath(context) + "/";
		switch (groupId) {
			case 0:
				return filesDir + "Inventory/";
			case 1:
				return filesDir + "Incoming/";
			case 2:
				return filesDir + "Outgoing/";
			case 3:
				return filesDir + "Uncategorized/";
			default:
				throw new IllegalArgumentException("The measurement group '" + groupId + "' does not exist");
		}
	}

	public static String getThumbnailDir(Context context, Measurement m) {
		return getDefaultGroupDir(context, m.getGroupId());
	}

	public static String getThumbnailPath(Context context, Measurement m) {
		String dir = getThumbnailDir(context, m);
		// Thumbnails always use .jpg, whatever extension the image has.
		return dir + m.getPictureName() + ".jpg";
	}

	public static void makeNameUnique(Context context, Measurement m) {
		String name = m.getPictureName();
		// Matches names ending in " - " plus digits, e.g. "Pile - 4", whose number is then counted
		// up from 5; any other name, such as "Pile", gets " - 2", " - 3" and so on appended.
		Pattern pattern = Pattern.compile(".+? - (\\d+?)$");
		Matcher matcher = pattern.matcher(name);
		boolean matches = matcher.matches();
		int counter;
		String newName;
		if (matches) {
			counter = Integer.parseInt(matcher.group(1)) + 1;
			String dir = getMeasurementDir(context, m);
			do {
				// Only the trailing digits are replaced; the loop stops at the first name with no
				// existing file of the same extension in the image folder.
				newName = name.replaceFirst("(\\d+?)$", String.valueOf(counter++));
			} while (new File(dir + newName + "." + m.getExtension()).exists());
		} else {
			counter = 2;
			String dir = getMeasurementDir(context, m);
			do {
				newName = name + " - " + counter++;
			} while (new File(dir + newName + "." + m.getExtension()).exists());
		}
		m.setPictureName(newName);
	}
}
