package my.cylavik.util;

import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

/** Dates as the app stores them: "yyyy-MM-dd", with year "0000" when it is unknown. */
public class DateUtility {

	/**
	 * Reads "yyyy-MM-dd", and the contacts' year-less form "--MM-dd". Year 0000 (unknown) is kept
	 * as the year before 1 AD, which getStandardDate writes back as "0000".
	 */
	public static Date parseDate(String date) throws ParseException {
		date = date.trim();
		if (date.startsWith("--")) date = "0000" + date.substring(1);
		return new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(date);
	}

	public static String getStandardDate(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		String standard = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date);
		return calendar.get(Calendar.ERA) == GregorianCalendar.BC ? "0000" + standard.substring(4) : standard;
	}

	/** The twelve month names, index 0 = January. */
	public static String[] getMonthNames(Locale locale) {
		String[] names = new String[12];
		String[] all = new DateFormatSymbols(locale).getMonths();
		for (int i = 0; i < 12; i++) {
			names[i] = all[i].isEmpty() ? "" : all[i].substring(0, 1).toUpperCase(locale) + all[i].substring(1);
		}
		return names;
	}
}
