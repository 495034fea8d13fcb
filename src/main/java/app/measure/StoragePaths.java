/*
 * Builds the app's storage paths from two roots: the data dir from StorageUtils, returned with a
 * trailing slash, and internal files storage, which holds per-class instance state and the
 * tutorial state. Temporary and panorama images sit under the data dir.
 */
package app.measure;

import android.content.Context;

import java.io.File;

public class StoragePaths {

	protected static String joinPath(String parent, String child){
		// File joins parent and child with one separator, so neither part needs a trailing slash.
		return new File(parent,child).toString();
	}

	public static String getDataDir(Context context) {
		String storagePath = StorageUtils.getStoragePath(context);
		return storagePath + "/";
	}

	/**
	 * Gives <files>/InstanceState/<full class name>/<stateName>, one folder per class.
	 */
	public static String getStateFilePath(Context context,Class<?> clazz,String stateName) {
		String dir = getClassStateDir(context,clazz);
		return joinPath(dir,stateName);
	}

	public static String getInstanceStateDir(Context context) {
		return joinPath(getFilesDirPath(context),"InstanceState");
	}

	public static String getClassStateDir(Context context,Class<?> scope) {
		return joinPath(getInstanceStateDir(context),scope.getName());
	}

	public static String getFilesDirPath(Context context) {
		return context.getFilesDir().getAbsolutePath();
	}

	/**
	 * The app's own folder on the device's shared storage, ending with "/".
	 */
	public static String getAppFolder(Context context) {
		return context.getExternalFilesDir(null).getAbsolutePath() + "/";
	}

	public static String getPanoDir(Context context) {
		return getTempImagesDir(context) + "Pano/";
	}

	public static String getPanoImagePath(Context context, int id) {
		return buildIndexedPath(getPanoDir(context),id);
	}

	public static String buildIndexedPath(String dir, int id) {
		// Id 3 in the Pano folder gives ".../TemporaryImages/Pano/3.jpg".
		return dir + id + ".jpg";
	}

	public static String getTempImagesDir(Context context) {
		return getDataDir(context) + "TemporaryImages/";
	}

	public static String getTutorialStatePath(Context context) {
		return getFilesDirPath(context) + "/tutorialState";
	}

}
