/*
 * Lets overlays read the current picture-to-view Converter and the visible area, and register for
 * changes of that mapping.
 */
package callbacks;

import android.graphics.Rect;

import app.geometry.Converter;

/**
 * A screen that shows a picture zoomed and panned, as the overlays drawn over it see it.
 */
public interface ScaleTracking {
    /** The mapping between picture and view pixels for the present zoom and pan. */
    Converter getConverter();

    boolean isImageReady();

    /** The part of the picture in view, in view pixels. */
    Rect getVisibleImageRect();

    void addListener(MeasureChangeListener listener);

    void removeListener(MeasureChangeListener listener);

    interface MeasureChangeListener {
        /**
         * Gets the replaced and the new Converter in one call, so a listener needs no copy of its
         * own.
         */
        void onConverterChanged(Converter oldConverter, Converter newConverter);
    }
}
