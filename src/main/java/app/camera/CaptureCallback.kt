/*
 * Receives the result of a photo capture: a bitmap on success, or a failure call.
 */
package app.camera

import android.graphics.Bitmap

interface CaptureCallback {
    fun onCaptureFailed()

    fun onPhotoCaptured(bitmap: Bitmap)
}
