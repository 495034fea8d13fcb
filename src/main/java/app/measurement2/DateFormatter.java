package app.measurement2;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public final class DateFormatter {

    // ISO 8601 with a colon in the zone offset, e.g. +02:00
    public static String formatIso8601(Calendar calendar) {
        Date date = calendar.getTime();
        String formatted = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").format(date);
        // The Z pattern yields a 24-character string ending in an offset such as +0200. Index 22
        // splits that offset into +02 and 00.
        return formatted.substring(0, 22) + ":" + formatted.substring(22);
    }
}
