/*
 * Startup activity that, on a fresh creation, prepares storage and records the first launch or
 * runs the version upgrade. It then triggers scheduled backups, deletes stale temporary images and
 * the external database file, and routes the user on. The user goes to the main menu when
 * registration is completed, otherwise to registration, which may receive a company passphrase
 * from the launch URI. The navigating flag keeps either destination from being started twice. It
 * is cleared when registration returns a result, which then decides between opening the main menu
 * and closing.
 */
package ee.almemex;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import app.storage.AppVersionUpgrader;
import storage.StorageSetup;

import ee.almemex.registration.RegistrationActivity;

import java.io.File;

import app.capture.ui.BaseActivity;

import app.debug.DebugLogs;

import app.measure.AppLog;
import app.measure.BackupManager;
import app.measure.DeviceUtils;
import app.measure.MeasurementStorage;
import app.measure.SharedPrefsProvider;
import app.measure.StoragePaths;

/** Handles initialization before opening the main menu or the registration. */

@SuppressWarnings("ConstantConditions")
public class LauncherActivity extends BaseActivity {
	private Context context = this;
	/**
	 * Set when a destination is started, so repeated calls are ignored until onActivityResult
	 * clears it.
	 */
	private boolean navigating = false;
	private boolean restartRequested = false;

	@SuppressLint("StaticFieldLeak")
	private void deleteOldFiles() {
		// Deletes nothing unless both storage permissions are granted. The work runs on a separate
		// thread, so onCreate continues without waiting.
		if (!DeviceUtils.hasPermission(context, "android.permission.READ_EXTERNAL_STORAGE") ||
				!DeviceUtils.hasPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE")) return;
		// Vanad ajutised failid kustutatakse taustalõimes
		new Thread() {
			@Override
			public void run() {
				File dir = new File(StoragePaths.getTempImagesDir(context));
				if (!dir.exists()) {
					return;
				}
				File[] files = dir.listFiles();
				for (File file : files) {
					// The current time is read for each file. A non-directory file last modified
					// more than 1800000 ms (30 minutes) ago is deleted; for example, one modified
					// 31 minutes ago goes, while one modified 29 minutes ago stays.
					long timeOfDelete = System.currentTimeMillis();
					if (((timeOfDelete - file.lastModified()) > 1800000) && !file.isDirectory() && file.exists()) {
						AppLog.logDebug("deleting: " + file.getName());
						file.delete();
					}
				}
			}
		}.start();
	}

	private void openMainMenu() {
		if (navigating) return; // avoid starting Main Menu multiple times
		navigating = true;
		Intent intent = new Intent(context, MainMenu.class);
		// Forwards a restart request received by the launcher to the main menu.
		if (restartRequested) {
			intent.putExtra("is_restart", true);
		}
		startActivity(intent);
		finish();
	}

	/**
	 * Unlike openMainMenu, the launcher stays open and waits for the result under request code 2.
	 */
	private void openRegistration(String companyPassphrase) {
		if (navigating) return; // avoid starting registration multiple times
		navigating = true;
		Intent intent = new Intent(context, RegistrationActivity.class);
		if (companyPassphrase != null) {
			intent.putExtra("company_passphrase", companyPassphrase);
		}
		startActivityForResult(intent, 2);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cleared first so that openMainMenu's guard lets the main menu open. RESULT_OK opens the
		// main menu; any other result closes the launcher.
		navigating = false;
		if (requestCode == 2) {
			if (resultCode == RESULT_OK) {
				openMainMenu();
			} else {
				finish();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			return; // no need to reopen the activity after rotation
		}

		StorageSetup.setup(context); // Set up storage
		SharedPreferences prefs = SharedPrefsProvider.getDefaultPrefs(this.context);
		boolean firstLaunch = prefs.getBoolean("first_launch", true);
		int currentVersion = DeviceUtils.getVersionCode(this.context);
		int prevVersion = prefs.getInt("app_version", 0);
		// An upgrade is a later launch whose stored version differs from the running one. On the
		// first launch the stored default of 0 is never treated as an upgrade.
		boolean upgrade = !firstLaunch && prevVersion != currentVersion;

		if (firstLaunch) {
			prefs.edit()
					.putBoolean("first_launch", false)
					.putInt("app_version", currentVersion)
					.putInt("install_version_code", currentVersion)
					.apply();
		} else if (upgrade) {
			AppVersionUpgrader.upgrade(context);
		}

		DebugLogs.getInstance(this.context).setListener(null);

		BackupManager.runScheduledBackups(this.context);

		deleteOldFiles();
		MeasurementStorage.getExternalDbFile().delete();

		// Registration
		String companyPassphrase = null;
		Intent intent = getIntent();
		Uri data = intent.getData();
		if (data != null) {
			// A passphrase may arrive as the companyPassphrase query parameter of the launch URI,
			// and it is passed on only to registration.
			companyPassphrase = data.getQueryParameter("companyPassphrase");
		}
		boolean restart = intent.getBooleanExtra("is_restart", false);
		if (restart) {
			restartRequested = true;
		}
		boolean registrationDone = prefs.getBoolean("registration_completed", false);

		if (registrationDone) {
			openMainMenu();
		} else {
			openRegistration(companyPassphrase);
			navigating = true;
		}
	}
}
