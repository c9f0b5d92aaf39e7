package my.cylavik.util;

import java.util.Calendar;

import my.cylavik.BirthdayBean;

/** Day arithmetic on Calendars, by whole days. */
public class CalendarUtils {

	/** Today at 00:00:00.000. */
	public static Calendar todaysCalendar() {
		Calendar today = Calendar.getInstance();
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.SECOND, 0);
		today.set(Calendar.MILLISECOND, 0);
		return today;
	}

	/** The next day, today or later, that has the month and day of date (29 Feb: 1 Mar in other years). */
	public static Calendar nextBirthday(Calendar today, Calendar date) {
		Calendar next = (Calendar) today.clone();
		next.set(Calendar.MONTH, date.get(Calendar.MONTH));
		next.set(Calendar.DAY_OF_MONTH, date.get(Calendar.DAY_OF_MONTH));
		if (next.before(today)) {
			next = (Calendar) today.clone();
			next.add(Calendar.YEAR, 1);
			next.set(Calendar.MONTH, date.get(Calendar.MONTH));
			next.set(Calendar.DAY_OF_MONTH, date.get(Calendar.DAY_OF_MONTH));
		}
		return next;
	}

	/** Whole days from one day to another (negative when to lies before from). */
	public static int timeSpanInDays(Calendar from, Calendar to) {
		long fromUtc = from.getTimeInMillis() + from.get(Calendar.ZONE_OFFSET) + from.get(Calendar.DST_OFFSET);
		long toUtc = to.getTimeInMillis() + to.get(Calendar.ZONE_OFFSET) + to.get(Calendar.DST_OFFSET);
		return (int) Math.floorDiv(toUtc, 86400000L) - (int) Math.floorDiv(fromUtc, 86400000L);
	}

	/**
	 * Whether the event with this "yyyy-MM-dd" date falls on the day (month0 0-based): every year
	 * on its month and day, a one-time event (reminder 2) only in its own year.
	 */
	public static boolean isEventOnDate(String bday, int year, int month0, int day, BirthdayBean bean) {
		if (bday == null) return false;
		String[] parts = bday.split("-");
		if (parts.length < 3) return false;
		try {
			if (Integer.parseInt(parts[parts.length - 2]) != month0 + 1 || Integer.parseInt(parts[parts.length - 1]) != day)
				return false;
			return bean == null || bean.isReminder() != 2 || Integer.parseInt(parts[0]) == year;
		} catch (NumberFormatException e) {
			return false;
		}
	}
}
