/*
 * Records app events as Bugsnag breadcrumbs through ErrorReporter, so they are attached to later
 * error reports. Each method sends a fixed name with a breadcrumb type: PROCESS for detection
 * start and finish, STATE for activity steps, MANUAL for measurement objects and USER for the
 * chosen measure intention.
 */
package app.measure

import android.app.Activity
import intention.MeasureIntention
import com.bugsnag.android.BreadcrumbType

object BreadcrumbLogger {

    fun logDetectionStarted() {
        ErrorReporter.logBreadcrumb("Detection started", BreadcrumbType.PROCESS)
    }

    @Suppress("unused")
    fun logDetectionFinished() {
        ErrorReporter.logBreadcrumb("Detection finished", BreadcrumbType.PROCESS)
    }

    @Suppress("MemberVisibilityCanBePrivate")
    fun logActivityStep(activity: Activity, step: String) {
        // Tags the breadcrumb with the activity's class name relative to its package and a
        // free-text step label.
        ErrorReporter.logBreadcrumb(
            "Activity step", BreadcrumbType.STATE,
            mapOf("activity" to activity.localClassName, "step" to step)
        )
    }

    @Suppress("unused")
    fun logActivityStepNumber(activity: Activity, step: Int) {
        // Converts the number to text and reuses logActivityStep, so step 3 is logged as "3".
        logActivityStep(activity, step.toString())
    }

    fun logNarrowDetectionStarted() {
        ErrorReporter.logBreadcrumb("Narrow detection started", BreadcrumbType.PROCESS)
    }

    @Suppress("unused")
    fun logNarrowDetectionFinished() {
        ErrorReporter.logBreadcrumb("Narrow detection finished", BreadcrumbType.PROCESS)
    }

    fun logQrDetectionStarted() {
        ErrorReporter.logBreadcrumb("QR detection started", BreadcrumbType.PROCESS)
    }

    @Suppress("unused")
    fun logQrDetectionFinished() {
        ErrorReporter.logBreadcrumb("QR detection finished", BreadcrumbType.PROCESS)
    }

    @Suppress("unused")
    fun logNewMeasurement(activity: Activity, msmJson: String) {
        // The JSON text is stored as-is under "measurement", next to the activity name.
        ErrorReporter.logBreadcrumb(
            "New measurement object", BreadcrumbType.MANUAL, mapOf(
                "activity" to activity.localClassName,
                "measurement" to msmJson
            )
        )
    }

    @Suppress("unused")
    fun logSaveMeasurement(msmJson: String) {
        ErrorReporter.logBreadcrumb(
            "Save measurement object",
            BreadcrumbType.MANUAL,
            mapOf("measurement" to msmJson)
        )

    }

    @Suppress("unused")
    fun logUploadMeasurement(msmJson: String) {
        ErrorReporter.logBreadcrumb(
            "Upload measurement object",
            BreadcrumbType.MANUAL,
            mapOf("measurement" to msmJson)
        )
    }

    @Suppress("SpellCheckingInspection")
    fun logMeasureIntention(intention: MeasureIntention?) {
        // Maps each intention to a readable label and logs it as a USER breadcrumb; a null
        // intention is also reported as an exception and logged with the label "null".
        val intentText: String = when (intention) {
            MeasureIntention.SAVE_WITHOUT_MEASURING ->
                "Save without measuring"
            MeasureIntention.MEASURE_AFTER_CAPTURE ->
                "Measure after capture"
            MeasureIntention.MEASURE_SAVED_IMAGE ->
                "Measure saved image"
            MeasureIntention.MEASURE_AGAIN_NEW ->
                "Measure again new"
            MeasureIntention.EDIT_EXISTING ->
                "Edit existing"
            MeasureIntention.EDIT_SETTINGS_ONLY ->
                "Edit settings only"
            null -> {
                // Null is reported rather than thrown, so the breadcrumb is still left afterwards.
                ErrorReporter.logException(IllegalArgumentException("MeasureIntention is null"))
                "null"
            }
        }
        ErrorReporter.logBreadcrumb(intentText, BreadcrumbType.USER)
    }

}
