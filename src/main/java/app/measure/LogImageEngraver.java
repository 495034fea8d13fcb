/*
 * Produces an annotated copy of a measured photo, with a green circle for each detected log. By
 * default it also adds a white panel of red text to the right of the image. The panel lists the
 * picture name, log count, shipment, timber type and quality, log length, date, time, position and
 * comment. The text is laid out by an off-screen TextView and captured as a bitmap. setLogs must
 * be called before engrave for the circles and log count to appear. With the panel, the source
 * image is decoded in vertical strips; without it, the image is decoded whole.
 */
package app.measure;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.ViewGroup;
import android.widget.TextView;

import ee.almemex.counter.R;
import ee.almemex.models.LogDetection;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.locale.AppLocale;
import app.locale.ChineseLocale;
import app.locale.JapaneseLocale;
import app.locale.LocaleManagerKt;
import app.timber.model.Measurement;
import app.tools.AppComponent;
import timber.TimberQualities;
import timber.TimberTypes;
import org.opencv.core.Size;
import app.format.FormatStyle;
import app.format.NumberFormatter;

@SuppressWarnings("deprecation")
public class LogImageEngraver {

    private String imagePath;

    private Context context;
    private List<LogDetection> logs;
    private Measurement measurement;
    private Bitmap infoBitmap = null;

    private boolean showInfoOverlay = true;

    public LogImageEngraver(Context context, String imagePath, Measurement measurement) {
        // Rejects unmeasured measurements at construction, so no engraver exists for one.
        if(!measurement.isMeasured()) throw new IllegalStateException("Only measured images can be engraved");
        this.context = context;
        this.imagePath = imagePath;
        this.measurement = measurement;
    }


    private Bitmap renderInfoBitmap() {
        return renderTextToBitmap(context, buildInfoText());
    }


    /**
     * Sizes a TextView to its text, with width capped at 850 px and padding of 10 on three sides
     * and 20 on the right. It then lays the view out at the origin and returns its drawing cache
     * as the bitmap.
     */
    public static Bitmap renderTextToBitmap(Context context, String text) {
        TextView dummyTextView = new TextView(context);
        dummyTextView.setDrawingCacheEnabled(true);
        dummyTextView.setPadding(10, 10, 20, 10);
        dummyTextView.setText(text);
        dummyTextView.setTextSize(20f);
        dummyTextView.setBackgroundColor(Color.WHITE);
        dummyTextView.setTextColor(Color.RED);
        dummyTextView.setMaxWidth(850);
        dummyTextView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dummyTextView.layout(0, 0, dummyTextView.getMeasuredWidth(), dummyTextView.getMeasuredHeight());
        return dummyTextView.getDrawingCache();
    }

    private String buildInfoText() {

        NumberFormatter formatter = AppComponent.getInstance().getNumberFormatter();

        AppLocale appLocale = LocaleManagerKt.getCurrentLocale(context);
        // Japanese and Chinese locales get the full-width colon with no trailing space; all others
        // get a colon and a space.
        boolean localeUsesUniqueColon = appLocale instanceof JapaneseLocale || appLocale instanceof ChineseLocale;
        String colon = localeUsesUniqueColon ? "：": ": ";

        StringBuilder displayText = new StringBuilder();
        displayText.append(measurement.getPictureName()).append("\n");

        // The count line appears only when setLogs was given a list; an empty list prints 0.
        if(logs != null) {
            displayText.append("\n").append(context.getString(R.string.log_count_w_colon)).append(" ").append(logs.size()).append("\n");
        }

        displayText.append("\n");

        if(measurement.getShipmentNumber() != null) {
            displayText.append(context.getString(R.string.shipment_number_w_colon)).append(" ").append(measurement.getShipmentNumber()).append("\n");
        }
        if(measurement.getTimberTypeId() != null) {
            displayText.append(context.getString(R.string.timber_type)).append(colon)
                .append((TimberTypes.getInstance(context)).getName(measurement.getTimberTypeId()))
                .append("\n");
        }
        if(measurement.getTimberQuality() != null) {
            displayText.append(context.getString(R.string.timber_quality)).append(colon)
                .append((TimberQualities.getInstance(context)).getName(measurement.getTimberQuality()))
                .append("\n");
        }

        if(measurement.getLogLength() != null) {
            String logLengthString = formatter.format(measurement.getLogLength(), FormatStyle.DECIMAL.INSTANCE, "0.##");
            displayText.append(context.getString(R.string.log_length)).append(colon)
                    .append(logLengthString)
                    .append("\n");
        }

        displayText.append("\n");

        // Date and time use the short styles of the device default locale, not the app locale read
        // above.
        Locale defaultLocale = Locale.getDefault();
        Date date = new Date(measurement.getDateTaken());
        displayText.append(context.getString(R.string.date)).append(colon).append(DateFormat.getDateInstance(DateFormat.SHORT, defaultLocale).format(date)).append("\n");
        displayText.append(context.getString(R.string.time)).append(colon).append(DateFormat.getTimeInstance(DateFormat.SHORT, defaultLocale).format(date)).append("\n");


        // Coordinates print only when both are present and not both zero, so an unset 0,0 position
        // is left out.
        if (measurement.getLatitude() != null && measurement.getLongitude() != null && (measurement.getLatitude() != 0 || measurement.getLongitude() != 0)) {
            displayText.append(context.getString(R.string.latitude_)).append(" ").append(measurement.getLatitude()).append("\n");
            displayText.append(context.getString(R.string.longitude_)).append(" ").append(measurement.getLongitude()).append("\n");
        }

        if(measurement.getComment() != null) displayText.append("\n").append(context.getString(R.string.comment)).append(colon).append(measurement.getComment()).append("\n");

        return displayText.toString();
    }

    public void setLogs(List<LogDetection> logs) {
        this.logs = logs;
    }

    public Bitmap engrave() throws Exception {

        Bitmap bitmap;
        Canvas canvas;
        // Only the image dimensions are read here; pixel data is decoded below.
        Size inputImageSize = FileUtils.readImageSize(imagePath);
        int inputWidth = (int)inputImageSize.width;
        int inputHeight = (int)inputImageSize.height;

        if(showInfoOverlay) {
            infoBitmap = renderInfoBitmap();
            // The canvas is the image width plus the panel width and as tall as the taller of the
            // two; white fills any area neither covers.
            bitmap = Bitmap.createBitmap(inputWidth + infoBitmap.getWidth(), Math.max(inputHeight, infoBitmap.getHeight()), Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);

            BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(imagePath, false);

            // Strips are max(5000, ceil(width/3)) px wide: a 4000 px image decodes in one strip, a
            // 12000 px image in strips of 5000, 5000 and 2000, and an 18000 px image in three of
            // 6000.
            int chunkSize = (int)Math.max(5000, Math.ceil(inputWidth / (double)3));
            Rect rect = new Rect(0, 0, Math.min(chunkSize, inputWidth), inputHeight);
            while(rect.left < inputWidth) {
                canvas.drawBitmap(decoder.decodeRegion(rect, null), rect.left, 0, null);
                rect.left += chunkSize;
                // The right edge is clamped to the image width, so the last strip stops at the
                // image edge.
                rect.right = Math.min(rect.right + chunkSize, inputWidth);
            }
            decoder.recycle();
        } else {

            // Without the panel, the circles are drawn straight onto the decoded image.
            bitmap = FileUtils.decodeBitmap(imagePath);
            canvas = new Canvas(bitmap);
        }


        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setStyle(Paint.Style.STROKE);

        if(logs != null) {
            p.setColor(Color.GREEN);
            p.setStrokeWidth(3);
            p.setAntiAlias(true);
            for(LogDetection log : logs) {
                // Detection centres and radii are in source-image pixels, and the image sits at
                // the canvas origin, so no offset is applied; the radius is rounded.
                canvas.drawCircle(log.getX().intValue(), log.getY().intValue(), (float) Math.round(log.getPxRadius().doubleValue()), p);
            }
        }

        // The panel is drawn last, at x equal to the image width, to the right of the photo.
        if(showInfoOverlay) canvas.drawBitmap(infoBitmap, inputWidth, 0, null);

        return bitmap;
    }
}
