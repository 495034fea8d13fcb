/*
 * Receives each camera frame as an OpenCV Mat for processing.
 */
package app.camera

import org.opencv.core.Mat

interface FrameCallback {
    fun onFrame(frame: Mat)
}
