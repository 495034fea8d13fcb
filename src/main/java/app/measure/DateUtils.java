/*
 * Converts epoch milliseconds to local day starts and local day numbers, and subtracts day
 * numbers.
 */
package app.measure;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/** Day arithmetic in the device's time zone. */
public class DateUtils {

	/** The local midnight that begins the day of the given time, in epoch ms. */
	public static long startOfDay(long time) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTimeInMillis();
	}

	/** The number of the local day the time falls on, counted from 1 January 1970. */
	public static long toEpochDay(long time) {
		// Adding the local offset first makes the day break at local midnight, so at UTC+2, 23:30
		// UTC falls on the next day's number.
		return TimeUnit.MILLISECONDS.toDays(time + TimeZone.getDefault().getOffset(time));
	}

	/** Days from the second day to the first: positive when the first is later. */
	public static int daysBetween(long day, long otherDay) {
		// Both arguments are day numbers such as toEpochDay gives, so days 19875 and 19870 give 5.
		return (int) (day - otherDay);
	}
}
