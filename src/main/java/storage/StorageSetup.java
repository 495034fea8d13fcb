/*
 * One static call makes a folder for each group id from 0 to 3 and the temporary-image folder.
 */
package storage;

import android.content.Context;

import java.io.File;

import app.measure.MeasurementStorage;
import app.measure.StoragePaths;

/** Creates the app's data folders: one for each measurement group and the temporary images. */
public class StorageSetup {

    public static void setup(Context context) {
        for (int groupId = 0; groupId <= 3; groupId++) {
            // mkdirs also makes missing parent folders and leaves existing ones as they are, so
            // setup can run on every start.
            new File(MeasurementStorage.getGroupDir(context, groupId)).mkdirs();
        }
        new File(StoragePaths.getTempImagesDir(context)).mkdirs();
    }
}
