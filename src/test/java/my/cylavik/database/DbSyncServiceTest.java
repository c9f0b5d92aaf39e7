/*
 * Runs DbSyncService.syncService over contacts added through PhoneContacts and reads back the rows
 * DBAdapter gives the list view. The setup places three contact events relative to today, so the
 * expected order and ages hold on any day. Rows inserted straight through DBAdapter test how
 * app-only and one-time entries fare across syncs.
 */
package my.cylavik.database;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.Data;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import my.cylavik.BirthdayBean;
import my.cylavik.DBAdapter;
import my.cylavik.PhoneContacts;

@RunWith(RobolectricTestRunner.class)
public class DbSyncServiceTest {

	private ContentResolver resolver;
	private DBAdapter db;
	private int ann;

	/** The date in so many days, in the given pattern. */
	private static String inDays(int days, String pattern) {
		// Pattern letters are date fields and digits are copied as they stand, so "1990-MM-dd"
		// fixes the year and "--MM-dd" leaves it out.
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DATE, days);
		return new SimpleDateFormat(pattern, Locale.US).format(day.getTime());
	}

	/**
	 * Year of the day so many days ahead, which keeps an expected age right when that day falls in
	 * the next year.
	 */
	private static int yearIn(int days) {
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DATE, days);
		return day.get(Calendar.YEAR);
	}

	@Before
	public void phoneWithContacts() throws Exception {
		resolver = PhoneContacts.install();
		// Event type 3 is ContactsContract's TYPE_BIRTHDAY and 1 its TYPE_ANNIVERSARY: Ann's
		// birthday in 10 days, Bob's yearless birthday in 5, Cid's anniversary in 20.
		ann = PhoneContacts.add("Ann", "3", inDays(10, "1990-MM-dd"));
		PhoneContacts.add("Bob", "3", inDays(5, "--MM-dd"));
		PhoneContacts.add("Cid", "1", inDays(20, "2000-MM-dd"));
		db = DBAdapter.getInstance(RuntimeEnvironment.getApplication());
	}

	/** The list rows as CylaVik reads them. */
	private List<BirthdayBean> list() {
		db.open();
		Cursor c = db.getAllEntriesForView(1, 0, 0);
		List<BirthdayBean> list = new ArrayList<>();
		while (c.moveToNext()) {
			BirthdayBean bean = new BirthdayBean();
			bean.setName(c.getString(c.getColumnIndex("name")));
			// Only name, bday and event_type are copied, so the ages and remaining days checked
			// below come from what BirthdayBean works out of bday.
			bean.setBirthday(c.getString(c.getColumnIndex("bday")));
			bean.setEventType(c.getInt(c.getColumnIndex("event_type")));
			list.add(bean);
		}
		c.close();
		db.close();
		return list;
	}

	@Test
	public void syncFillsTheListByNextDateWithAges() {
		DbSyncService.syncService(RuntimeEnvironment.getApplication());

		List<BirthdayBean> list = list();
		assertEquals(3, list.size());
		assertEquals("Bob", list.get(0).getName());
		// Bob's date has no year, so his age is 0.
		assertEquals(0, list.get(0).getAge());
		assertEquals("Ann", list.get(1).getName());
		assertEquals(yearIn(10) - 1990, list.get(1).getAge());
		assertEquals(10, list.get(1).getDaysRemaining());
		assertEquals("Cid", list.get(2).getName());
		assertEquals(1, list.get(2).getEventType());
		assertEquals(yearIn(20) - 2000, list.get(2).getAge());
	}

	@Test
	public void eventDeletedInTheContactsLeavesTheListAtTheNextSyncAppEntriesStay() throws Exception {
		DbSyncService.syncService(RuntimeEnvironment.getApplication());
		db.open();
		// An app-only row three days ahead with the unknown year 0000, which the next sync has to
		// leave in place.
		db.updateNewAppId((int) db.insertEntry("Dan", 0, 0, inDays(3, "0000-MM-dd"), 1, 3, -1, null, "birthdays"));
		db.close();
		resolver.delete(Data.CONTENT_URI, Data.CONTACT_ID + " = ? AND " + Data.MIMETYPE + " = ?",
				new String[] {String.valueOf(ann), Event.CONTENT_ITEM_TYPE});
		Thread.sleep(1100); // the sync stamps rows in whole seconds

		DbSyncService.syncService(RuntimeEnvironment.getApplication());

		List<BirthdayBean> list = list();
		assertEquals(3, list.size());
		// Dan (3 days), Bob (5) and Cid (20): Ann is gone and the app row is kept.
		assertEquals("Dan", list.get(0).getName());
		assertEquals("Bob", list.get(1).getName());
		assertEquals("Cid", list.get(2).getName());
	}

	/** A dotted date whose month word is not in lower case is still read as that day of that month. */
	@Test
	public void syncReadsADottedDateWithACapitalMonthWord() throws Exception {
		PhoneContacts.add("Dan", "3", "1 Сент. 2000");

		DbSyncService.syncService(RuntimeEnvironment.getApplication());

		// The row keeps this date in yyyy-MM-dd form.
		assertEquals("2000-09-01", list().stream().filter(b -> b.getName().equals("Dan")).findFirst().get().getBirthday());
	}

	@Test
	public void syncDropsPastOneTimeEntriesAndKeepsComingOnes() {
		db.open();
		// Reminder value 2 marks a one-time event, as in CalendarUtilsTest; this one was two days
		// ago, so the sync drops it.
		db.insertEntry("Past", 0, 0, inDays(-2, "yyyy-MM-dd"), 2, 0, -1, "Trip", "birthdays");
		db.insertEntry("Coming", 0, 0, inDays(2, "yyyy-MM-dd"), 2, 0, -1, "Trip", "birthdays");
		db.close();

		DbSyncService.syncService(RuntimeEnvironment.getApplication());

		List<String> names = new ArrayList<>();
		for (BirthdayBean bean : list()) names.add(bean.getName());
		// Coming in 2 days sorts ahead of Bob (5), Ann (10) and Cid (20).
		assertEquals(List.of("Coming", "Bob", "Ann", "Cid"), names);
	}
}
