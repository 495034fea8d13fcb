/*
 * Six plain constants with no fields or behaviour, so a case is told only by which constant is
 * passed.
 */
package intention;

/** Why a picture is opened for measuring, or its settings for editing. */
public enum MeasureIntention {
    MEASURE_AFTER_CAPTURE,
    SAVE_WITHOUT_MEASURING,
    MEASURE_SAVED_IMAGE,
    MEASURE_AGAIN_NEW,
    EDIT_EXISTING,
    EDIT_SETTINGS_ONLY
}
