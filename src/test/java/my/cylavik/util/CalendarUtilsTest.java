/*
 * Unit tests for CalendarUtils' next-birthday arithmetic and for the dates an event shows on.
 */
package my.cylavik.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;

import my.cylavik.BirthdayBean;

public class CalendarUtilsTest {

	@Test
	public void nextBirthdayRollsIntoNextYearOnceThisYearsIsPast() {
		Calendar today = new GregorianCalendar(2026, Calendar.DECEMBER, 17);
		Calendar next = CalendarUtils.nextBirthday(today, new GregorianCalendar(1990, Calendar.JANUARY, 5));
		// December 17 to January 5: 14 days to the end of December plus 5 gives 19.
		assertEquals(19, CalendarUtils.timeSpanInDays(today, next));
		// A birthday falling today counts as 0 days, not rolled on to next year.
		assertEquals(0, CalendarUtils.timeSpanInDays(today,
				CalendarUtils.nextBirthday(today, new GregorianCalendar(1990, Calendar.DECEMBER, 17))));
	}

	@Test
	public void aOneTimeEventShowsOnlyInItsYear() {
		BirthdayBean once = new BirthdayBean();
		once.setReminder(2);
		assertTrue(CalendarUtils.isEventOnDate("2026-03-04", 2026, Calendar.MARCH, 4, once));
		assertFalse(CalendarUtils.isEventOnDate("2026-03-04", 2027, Calendar.MARCH, 4, once));
		// A default bean with a yearless 0000 date matches the same day in any year.
		assertTrue(CalendarUtils.isEventOnDate("0000-03-04", 2027, Calendar.MARCH, 4, new BirthdayBean()));
	}
}
