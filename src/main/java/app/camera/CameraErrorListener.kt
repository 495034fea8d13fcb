package app.camera

/**
 * A cancel goes through onCancelled and carries no CameraError.
 */
interface CameraErrorListener {
    fun onCancelled()

    fun onError(error: CameraError)

    enum class CameraError {
        NO_CAMERAS_AVAILABLE,
        GENERAL_ERROR
    }
}
