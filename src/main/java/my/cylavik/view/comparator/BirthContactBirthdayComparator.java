package my.cylavik.view.comparator;

import java.util.Calendar;
import java.util.Comparator;

import my.cylavik.util.CalendarUtils;
import my.cylavik.view.helper.BirthContact;

/**
 * Compare events in order against the Date of birthday
 */
public class BirthContactBirthdayComparator implements Comparator<BirthContact> {
	/**
	 * Today is fixed when the comparator is created, so one kept past midnight still measures from
	 * the earlier day.
	 */
	private Calendar today = CalendarUtils.todaysCalendar();

	@Override
	public int compare(final BirthContact one, final BirthContact other) {
		Calendar birthdayCal_one = CalendarUtils.nextBirthday(today, one
				.getDateOfBirth().getDate());
		Calendar birthdayCal_two = CalendarUtils.nextBirthday(today, other
				.getDateOfBirth().getDate());
		// Contacts whose next birthday comes sooner sort first.
		int diff = CalendarUtils.timeSpanInDays(today, birthdayCal_one)
				- CalendarUtils.timeSpanInDays(today, birthdayCal_two);

		if (diff != 0) {
			return diff;
		}

		// Since we only want unique objects we do default compare
		return System.identityHashCode(one) - System.identityHashCode(other);
	}

}
