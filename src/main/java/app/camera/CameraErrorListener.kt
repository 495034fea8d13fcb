package app.camera

/**
 * onCameraOpened is called once the camera has started; failures come through onError.
 */
interface CameraErrorListener {
    fun onCameraOpened()

    fun onError(error: CameraError)

    enum class CameraError {
        NO_CAMERAS_AVAILABLE,
        GENERAL_ERROR
    }
}
