/*
 * Persists a measurement. It stamps the version, the active account, a UUID if one is missing and
 * reset upload counters, writes the record and its log detections through the app repositories,
 * and then places the image and thumbnail files at the measurement's final path. A full save ends
 * by starting the upload service; a draft skips logs and upload.
 */
package app.measure;

import android.content.Context;

import ee.almemex.api.upload.UploadService;
import ee.almemex.models.LogDetection;

import java.io.File;
import java.util.List;
import java.util.UUID;

import app.timber.model.Measurement;
import app.tools.AppComponent;

public class MeasurementSaver {

	/**
	 * The image is moved when its temp path differs from the final one, or copied when
	 * alwaysCopyImage is set. A given preview is moved only together with a moved image; otherwise
	 * a thumbnail is decoded from the final image, unless a preview exists. With equal paths and a
	 * preview, no file is touched.
	 */
	private static void saveFiles(Context context, Measurement m, String tempImagePath, String tempPreviewPath,boolean alwaysCopyImage) {
		String actualImagePath = MeasurementStorage.getMeasurementPath(context, m);
		boolean measurementPathUpdated = !tempImagePath.equals(actualImagePath);
		boolean shouldMoveImage = measurementPathUpdated && !alwaysCopyImage;
		boolean shouldMovePreview = shouldMoveImage && (tempPreviewPath != null);
		boolean shouldSaveThumbnail = alwaysCopyImage || (tempPreviewPath == null);

		if (shouldMoveImage) {
			FileUtils.moveFile(tempImagePath, actualImagePath);
		} else if (alwaysCopyImage) {
			FileUtils.copyFile(new File(tempImagePath), new File(actualImagePath));
		}

		if (shouldMovePreview) {
			FileUtils.moveFile(tempPreviewPath, MeasurementStorage.getThumbnailPath(context, m));
		} else if (shouldSaveThumbnail) {
			MeasurementStorage.saveThumbnail(context,actualImagePath, m);
		}
	}

	private static void saveLogs(Measurement m, List<LogDetection> logs) {
		AppComponent.getInstance().getDetectionRepository().save(m, logs);
	}

	public static void saveMeasurement(Context context,Measurement m, List<LogDetection> logs, String tempImagePath, String tempPreviewPath, boolean hasFlip,boolean alwaysCopyImage) {
		// Init runs before the database write so the stored record carries the new UUID, account
		// and reset upload state.
		initMeasurement(context, m);
		saveToDatabase(m, hasFlip);
		saveLogs(m,logs);
		saveFiles(context,m, tempImagePath, tempPreviewPath,alwaysCopyImage);


		UploadService.Companion.startUpload(context);

	}




	private static void saveToDatabase(Measurement m, boolean setModified) {
		// A null or zero image hash is reported, but the save still goes ahead.
		if (m.getImageHash() == null || m.getImageHash() == 0) {
			ErrorReporter.logException(new RuntimeException("Saving measurement with invalid hash: " + m.getImageHash()));
		}
		AppComponent.getInstance().getMeasurementRepository().put(m, setModified);
	}

	public static void saveDraft(Context context, Measurement measurement, String tempImagePath) {
		initMeasurement(context, measurement);
		saveToDatabase(measurement, false);
		saveFiles(context, measurement, tempImagePath, null,false);
	}

	private static void initMeasurement(Context context, Measurement m) {
		m.setVersionCode(DeviceUtils.getVersionCode(context));
		m.setAccountId(AppComponent.getInstance().getAccountStore().getActiveAccountId(context));
		boolean hasUuid = m.getUuid() != null;
		if (!hasUuid) {
			m.setUuid(UUID.randomUUID().toString());
		}
		m.setUploaded(0);
		m.setUploadAttempts(0);
	}


}
