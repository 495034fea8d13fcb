/*
 * Runs MainMenu's camera and storage permission flows. Each request function goes straight to
 * startCapture or openResults when all listed permissions are held; otherwise it asks the system
 * with its own request code. onRequestPermissionsResult routes the answer by that code, proceeding
 * on success or calling MainMenu's check functions on denial.
 */
package app.capture.ui

import android.Manifest
import androidx.core.app.ActivityCompat
import ee.almemex.MainMenu
import permissions.dispatcher.PermissionUtils

private const val REQUEST_RESULT = 1
private const val REQUEST_STORAGE = 2
private const val REQUEST_CAMERA = 3
private const val REQUEST_STORAGE_ALT = 4

private val CAMERA_PERMISSIONS = arrayOf(
    Manifest.permission.CAMERA,
    Manifest.permission.WRITE_EXTERNAL_STORAGE,
    Manifest.permission.READ_EXTERNAL_STORAGE
)

private val STORAGE_PERMISSIONS = arrayOf(
    Manifest.permission.WRITE_EXTERNAL_STORAGE,
    Manifest.permission.READ_EXTERNAL_STORAGE
)

private val CAMERA_PERMISSIONS_ALL = arrayOf(
    Manifest.permission.CAMERA,
    Manifest.permission.WRITE_EXTERNAL_STORAGE,
    Manifest.permission.READ_EXTERNAL_STORAGE
)

private val STORAGE_PERMISSIONS_ALL = arrayOf(
    Manifest.permission.WRITE_EXTERNAL_STORAGE,
    Manifest.permission.READ_EXTERNAL_STORAGE
)

/**
 * As an extension it overrides nothing, so results arrive only when MainMenu passes them in.
 * verifyPermissions is true only when every grant result is granted.
 */
fun MainMenu.onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
    when (requestCode) {
        REQUEST_CAMERA -> {
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                startCapture()
            } else {
                checkMeasurePermissions()
            }
        }

        REQUEST_STORAGE_ALT -> {
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                openResults()
            } else {
                checkResultsPermissions()
            }
        }
        REQUEST_RESULT -> {
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                showMeasurePermissionsRequired()
            } else {
                checkMeasurePermissions()
            }
        }
        REQUEST_STORAGE -> {
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                showResultsPermissionsRequired()
            } else {
                checkResultsPermissions()
            }
        }
    }
}

/**
 * The camera set includes both storage permissions, so capture starts only when all three are
 * held.
 */
fun MainMenu.requestCameraPermissions() {
    if (PermissionUtils.hasSelfPermissions(this, *CAMERA_PERMISSIONS_ALL)) {
        startCapture()
    } else {
        ActivityCompat.requestPermissions(this, CAMERA_PERMISSIONS_ALL, REQUEST_CAMERA)
    }
}

fun MainMenu.requestStoragePermissions() {
    if (PermissionUtils.hasSelfPermissions(this, *STORAGE_PERMISSIONS_ALL)) {
        openResults()
    } else {
        ActivityCompat.requestPermissions(this, STORAGE_PERMISSIONS_ALL, REQUEST_STORAGE_ALT)
    }
}
