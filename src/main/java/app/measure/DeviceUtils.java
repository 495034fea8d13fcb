/*
 * Gathers device queries and actions used across the app: permission checks, package and version
 * lookups, screen size in dp, free storage, USB and rotation state, content URIs through
 * FileProvider, and process restart. Every method is static and keeps no state, reading only from
 * the passed Context, system settings or Build. The low-storage checks combine StorageUtils'
 * storage path with getFreeSpaceMb. restartApp builds a flagged intent and hands it to
 * restartWithIntent, which ends the process.
 */
package app.measure;

import ee.almemex.counter.R;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.provider.Settings;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;

import app.tools.AppComponent;

public class DeviceUtils {
	public static boolean hasPermission(Context context, String permission) {
		return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
	}

	public static int getVersionCode(Context context) {
		// Stays 0 when the package lookup fails, so callers get 0 rather than an exception.
		int versionCode = 0;
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			versionCode = pInfo.versionCode;
		} catch (final PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionCode;
	}

	public static Double getFreeSpaceMb(File file) {
		try {
			// Free megabytes are block size times available blocks, widened to long before
			// multiplying so large volumes don't overflow int, then floor-divided by 1024 twice
			// before becoming a double: 4096 × 262144 bytes gives 1024.0.
			final StatFs statFs = new StatFs(file.getPath());
			//noinspection deprecation
			return ((long) statFs.getBlockSize() * statFs.getAvailableBlocks() / 1024 / 1024) * 1d;
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	public static String getDeviceId(Context context) {
		String aid =
				Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

		String suffix = AppComponent.getInstance().getSuffix();
		// Only the first nine characters of the secure Android id are kept before the component
		// suffix is appended; shorter ids are used whole.
		if (aid.length() > 9) {
			aid = aid.substring(0, 9);
		}

		return aid + suffix;
	}

	public static void openAppSettings(Context context) {
		Intent intent = new Intent();
		intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		Uri uri = Uri.fromParts("package", context.getPackageName(), null);
		intent.setData(uri);
		context.startActivity(intent);
	}

	public static Uri getFileUri(Context context,File file) {
		// The authority is the application package name plus ".fileProvider", which has to match
		// the provider the app declares.
		return FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".fileProvider",file);
	}

	public static Uri getFileUriForPath(Context context, String path) {
		return DeviceUtils.getFileUri(context, new File(path));
	}

	public static String getInstallerPackage(Context context) {
		return context.getPackageManager().getInstallerPackageName(context.getPackageName());
	}

	public static int getLargestScreenDp(Context context) {
		Resources res = context.getResources();
		int width = res.getConfiguration().screenWidthDp;
		int height = res.getConfiguration().screenHeightDp;
		return Math.max(width, height);
	}

	public static Intent createRestartIntent(Context context, Class toActivity) {
		Intent intent = new Intent(context, toActivity);
		// NEW_TASK lets a non-activity context start the activity; the is_restart extra marks the
		// launch as a restart.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("is_restart", true);
		return intent;
	}

	public static int getApiLevel() {
		return Build.VERSION.SDK_INT;
	}

	public static int getSmallestScreenWidthDp(Context context) {
		Resources res = context.getResources();
		int smallestDp = res.getConfiguration().smallestScreenWidthDp;
		// When the configuration leaves the width undefined, a pixel dimension resource is
		// converted to dp and rounded up, e.g. 720 px at density 2.0 gives 360.
		if (smallestDp == Configuration.SMALLEST_SCREEN_WIDTH_DP_UNDEFINED) {
			float smallestWidth = res.getDimension(R.dimen.smallestWidthDimen);
			smallestDp = (int) Math.ceil(smallestWidth / res.getDisplayMetrics().density);
		}
		return smallestDp;
	}

	public static boolean isPackageInstalled(Context context, String packageName) {
		try {
			PackageManager pm = context.getPackageManager();
			pm.getApplicationInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static boolean isAutoRotateEnabled(Context context) {
		int autoRotate = Settings.System.getInt(
				context.getContentResolver(),
				Settings.System.ACCELEROMETER_ROTATION,
				0);
		return autoRotate == 1;
	}

	public static boolean isPhoneSized(Context context) {
		// 600 dp smallest width is the cutoff: 599 counts as a phone, 600 does not.
		return getSmallestScreenWidthDp(context) < 600;
	}

	public static boolean hasMultipleStorages(Context context) {
		return StorageUtils.getStorages(context).size() >= 2;
	}

	public static boolean isStorageLow25(Context context) {
		// Parses the legacy string form of the API level; below KitKat storage is never reported
		// low.
		int apiLevel = Integer.valueOf(Build.VERSION.SDK);
		if (apiLevel < Build.VERSION_CODES.KITKAT) {
			return false;
		}

		String dataPath = StorageUtils.getStoragePath(context);
		Double freeSpace = getFreeSpaceMb(new File(dataPath));

		if (freeSpace == null) {
			return false;
		}

		return freeSpace < 25;
	}

	public static boolean isStorageLow100(Context context) {
		int apiLevel = Integer.valueOf(Build.VERSION.SDK);
		if (apiLevel < Build.VERSION_CODES.KITKAT) {
			return false;
		}

		String dataPath = StorageUtils.getStoragePath(context);
		Double freeSpace = getFreeSpaceMb(new File(dataPath));

		if (freeSpace == null) {
			return false;
		}

		return freeSpace < 100;
	}

	public static boolean isUsbConnected(Context context) {
		// Registering a null receiver only returns the last sticky USB state broadcast without
		// keeping a registration; null means none has been sent.
		Intent intent = context.registerReceiver(null, new IntentFilter("android.hardware.usb.action.USB_STATE"));
		if (intent == null) {
			return false;
		}
		Bundle extras = intent.getExtras();
		return extras.getBoolean("connected", false);
	}

	public static boolean isPermissionPermanentlyDenied(Activity activity, String permission) {
		// Counts as permanently denied when the permission is missing and the system no longer
		// suggests showing a rationale.
		return !hasPermission(activity, permission) && !activity.shouldShowRequestPermissionRationale(permission);
	}

	/**
	 * Starts the target, finishes the caller if it is an activity, then ends the whole process
	 * with status 0, so nothing after this call runs.
	 */
	public static void restartWithIntent(Context context, Intent intent) {
		context.startActivity(intent);
		if (context instanceof Activity) {
			((Activity) context).finish();
		}
		Runtime.getRuntime().exit(0);
	}

	public static void restartApp(Context context, Class toActivity) {
		restartWithIntent(context, createRestartIntent(context, toActivity));
	}

	public static void runOnMainThread(Runnable op) {
		// Always posts, so the runnable runs later even when the caller is already on the main
		// thread.
		new Handler(Looper.getMainLooper()).post(op);
	}
}
