/*
 * Saves and restores objects, mainly lists, as files in a per-class state folder. An object is
 * wrapped with Parceler, put in a Bundle under a single key and marshalled to bytes; reading
 * reverses these steps using the scope class's class loader.
 */
package app.measure;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.List;

import org.parceler.Parcels;

public class ParcelCache {

	public static void deleteCachedFile(Context context, Class<?> scope, String name) {
		String path = StoragePaths.getStateFilePath(context, scope, name);
		File file = new File(path);
		if (file.exists()) {
			file.delete();
		}
	}

	private static Parcel toParcel(Object o) {
		Parcelable wrapper = Parcels.wrap(o);
		Bundle bundle = new Bundle();
		bundle.putParcelable("key", wrapper);
		Parcel out = Parcel.obtain();
		bundle.writeToParcel(out, 0);
		return out;
	}

	public static boolean hasCachedFile(Context act, Class<?> activity, String name) {
		String path = StoragePaths.getStateFilePath(act, activity, name);
		return FileUtils.fileExists(path);
	}

	private static Parcelable fromParcel(ClassLoader classLoader, byte[] buf) {
		Parcel bis = Parcel.obtain();
		// unmarshall leaves the read position at the end, so it has to be reset to 0 before the
		// bundle can be read.
		bis.unmarshall(buf, 0, buf.length);
		bis.setDataPosition(0);
		Bundle bundle = bis.readBundle(classLoader);
		Parcelable obj = bundle.getParcelable("key");
		bis.recycle();
		return obj;
	}

	@SuppressWarnings("unchecked")
	public static List readCachedList(Context context, Class<?> scope, String name) {
		String path = StoragePaths.getStateFilePath(context, scope, name);
		if (!FileUtils.fileExists(path)) {
			// A missing file yields null rather than an empty list.
			return null;
		}
		byte[] bytes = FileUtils.readBytes(path);
		Parcelable parcelable = fromParcel(scope.getClassLoader(), bytes);
		return Parcels.unwrap(parcelable);
	}

	public static void writeCachedList(Context context, Class<?> scope, String name, List<?> list) {
		String path = StoragePaths.getStateFilePath(context, scope, name);
		Parcel parcel = toParcel(list);
		byte[] bytes = parcel.marshall();
		FileUtils.writeBytes(path, bytes);
		// The parcel is recycled only after its bytes have been written out.
		parcel.recycle();
	}
}
