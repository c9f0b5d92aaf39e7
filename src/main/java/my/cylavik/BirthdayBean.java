/*
 * Holds one event entry (name, contact and app ids, event type and label, reminder flag, check
 * state, image path) and derives its age and days to the next occurrence from a "yyyy-MM-dd"
 * birthday string. setBirthday computes both eagerly, so they are only as current as its last
 * call. parseDate separately caches month and day for callers that need them.
 */
package my.cylavik;

import android.text.format.DateUtils;
import android.util.Log;

import java.util.Calendar;
import java.util.Date;

import my.cylavik.util.DateUtility;

public class BirthdayBean implements java.io.Serializable {
	private long rowId = -1;
	private String name = null;
	private long contactId = -1;
	private long appId = 0;
	private String birthday = null;
	/**
	 * Kept as 999 when setBirthday is never called or its parsing fails.
	 */
	private int daysRemaining = 999;
	private int age = 0;
	private int reminder = 1;
	private int evType = 3;
	private String evLabel = null;
	private int nums = 0; 
	private String path = "0"; 
	boolean  ischecked = false;
	private int evId = -1;
	private int monthCache = 0;
	private int dayCache = 0;

	public long getRowId() {
		return rowId;
	}

	public void setRowId(long rowId) {
		this.rowId = rowId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getContactId() {
		return contactId;
	}

	public void setContactId(long contactId) {
		this.contactId = contactId;
	}

	public long getAppId() {
		return appId;
	}

	public void setAppId(long appId) {
		this.appId = appId;
	}

	public String getAppImg() {
		if (path.equals("0"))
			return path;
		
		return path;
	}

	public void setAppImg(String path) {
		this.path = path;
	}

	public String getBirthday() {
		return birthday;
	}

	/**
	 * The raw string is stored before parsing, so it is kept even when the derivation below throws
	 * and is only logged, leaving age and daysRemaining at their previous values.
	 */
	public void setBirthday(final String birthday) {
		this.birthday = birthday;

		try {

         // Today at midnight, though milliseconds are not cleared, so today can lie up to a second
         // past midnight.
         Calendar mCalendar =  Calendar.getInstance();
         mCalendar.set(Calendar.HOUR_OF_DAY, 0);
			mCalendar.set(Calendar.MINUTE, 0);
			mCalendar.set(Calendar.SECOND, 0);
			Date today = mCalendar.getTime();
			
			// For a "0000" year the string needs three dash-separated parts; fewer makes the index
			// access below throw, which the catch logs.
			String[] mcheck = birthday.split("-");
			String mbirthday = birthday;
			// A "0000" year means the year is unknown; use the current one
			if (mcheck[0].equals("0000")) {
				mbirthday = mCalendar.get(Calendar.YEAR) + "-" + mcheck[1] + "-" + mcheck[2];
			}

			final Date mBirth = DateUtility.parseDate(mbirthday);

			Calendar mBirthdate = Calendar.getInstance();
			mBirthdate.setTime(mBirth);

			int birthYear = 0;
			if (mBirthdate.get(Calendar.YEAR) > 0) {
				birthYear = mBirthdate.get(Calendar.YEAR);
			}

			// Moves the birth date into the current year to find this year's occurrence.
			mBirthdate.set(Calendar.YEAR, mCalendar.get(Calendar.YEAR));

			final Date nextDate = mBirthdate.getTime();
			if (nextDate.before(today)) {
				long diff = today.getTime() - nextDate.getTime();
				// Only an occurrence more than an hour in the past is pushed to next year, so one
				// on today's date that falls just before the computed today stays at 0 days.
				if (diff > DateUtils.HOUR_IN_MILLIS || diff < 0) {
					mBirthdate.set(Calendar.YEAR, mBirthdate.get(Calendar.YEAR) + 1);
					nextDate.setTime(mBirthdate.getTimeInMillis());
				}
			}

			if (mcheck[0].equals("0000") ) {
				setAge(0);
			} else {

				// Age is counted at the next occurrence: born 30 years before the current year
				// with this year's day already passed gives 31, with it still ahead gives 30.
				int age = mBirthdate.get(Calendar.YEAR) - birthYear;
				if ( age > 0 ) {
					setAge(mBirthdate.get(Calendar.YEAR) - birthYear); 
				} else {
					setAge(0); 
				}
				
				// A birth year after the current year gives a negative age; the countdown then
				// targets the originally parsed date instead.
				if ( age < 0 ) {
					nextDate.setTime(DateUtility.parseDate(mbirthday).getTime());
				}
			}

			// Float division and rounding absorb a daylight-saving shift, so a 23- or 25-hour gap
			// still counts as one day.
			final float daysUntil = (nextDate.getTime() - today.getTime()) / ((float) DateUtils.DAY_IN_MILLIS);

			setDaysRemaining(Math.round(daysUntil));

		} catch (Exception e) {
			Log.e("Birthdays", "An error occured while parsing the birthdate.", e);
		}
	}

	public int getDaysRemaining() {
		return daysRemaining;
	}

	public void setDaysRemaining(int daysRemaining) {
		this.daysRemaining = daysRemaining;
	}

	public int getAge() {
		return age;
	}

	public void setAge(int age) {
		this.age = age;
	}

	public int isReminder() {
		return reminder;
	}

	public void setReminder(int reminder) {
		this.reminder = reminder;
	}

	public void setEventType(int evType) {
		this.evType = evType;
	}

	public int getEventType() {
		return evType;
	}

	public void setEventLabel(String evLabel) {
		this.evLabel = evLabel;
	}

	public String getEventLabel() {
		return evLabel;
	}
	
	public void setNums(int nums) {
		this.nums = nums; 
	}

	public int getNums() {
		return nums;
	}

	
	public boolean isIschecked() {
		return  ischecked;
	}

	public void setIschecked( boolean mischecked ) {
		this.ischecked = mischecked;
	}

	public int  getEventId() {
		return evId;
	}

	public void setEventId(int evId) {
		this.evId = evId;
	}

	/** Reads month (1-based) and day from the "yyyy-MM-dd" birthday into the caches. */
	public void parseDate() {
		try {
			// Indexing from the end still works when the year is missing, e.g. "--05-09" splits
			// into two empty strings, "05" and "09", giving month 5 and day 9.
			String[] parts = birthday.split("-");
			monthCache = Integer.parseInt(parts[parts.length - 2]);
			dayCache = Integer.parseInt(parts[parts.length - 1]);
		} catch (Exception e) {
			Log.e("Birthdays", "An error occured while parsing the date.", e);
		}
	}

	public int getMonthCache() {
		return monthCache;
	}

	public int getDayCache() {
		return dayCache;
	}
}
