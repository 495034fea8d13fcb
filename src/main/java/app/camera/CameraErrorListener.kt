package app.camera

/**
 * onCancelled is called once the camera has started; failures come through onError.
 */
interface CameraErrorListener {
    fun onCancelled()

    fun onError(error: CameraError)

    enum class CameraError {
        NO_CAMERAS_AVAILABLE,
        GENERAL_ERROR
    }
}
