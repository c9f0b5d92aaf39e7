/*
 * Checks DBAdapter directly, with the shared instance opened before and closed after each test.
 * Tests cover first-start seeding of templates, which rows the birthday views return, how syncing
 * contact events merges with entries made in the app, and moving a contact's events over to app
 * entries.
 */
package my.cylavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DBAdapterTest {

	private DBAdapter db;

	@Before
	public void open() {
		db = DBAdapter.getInstance(RuntimeEnvironment.getApplication());
		db.open();
	}

	@After
	public void close() {
		db.close();
	}

	/**
	 * Collects the "name" column of each row and closes the cursor, so callers can pass a fresh
	 * query inline.
	 */
	private static List<String> names(Cursor c) {
		List<String> names = new ArrayList<>();
		while (c.moveToNext()) names.add(c.getString(c.getColumnIndex("name")));
		c.close();
		return names;
	}

	@Test
	public void firstStartFillsTheTemplateOnceAndKeepsAnEditedOne() {
		// Seeds a type-3 row into "mytemplates"; called again after the edit, it leaves the edited
		// row as the only type-3 template.
		db.checkTableExist("mytemplates", 3, "Happy birthday, $Name$!", "Greetings", "en", 0);
		Cursor c = db.getTemplateByType(3);
		assertTrue(c.moveToFirst());
		assertEquals("Happy birthday, $Name$!", c.getString(c.getColumnIndex("template")));
		assertEquals(1, c.getInt(c.getColumnIndex("active")));
		c.close();

		db.updateTemplate(3, "Dear $Name$", "Hi", 1);
		db.checkTableExist("mytemplates", 3, "Happy birthday, $Name$!", "Greetings", "en", 0);
		c = db.getTemplateByType(3);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals("Dear $Name$", c.getString(c.getColumnIndex("template")));
		c.close();
	}

	/** The birthday views leave the memory days out; without the contacts permission only app entries show. */
	@Test
	public void birthdayViewsLeaveOutMemoryDaysAndWithoutPermissionContactEntries() {
		// One contact-synced entry with event id 11, then two app entries whose app id is set from
		// their row id; "Memory" uses type 9.
		db.syncEntries("Contact", 5, 0, "1990-01-02", 1, 3, 11, null, 0);
		db.updateNewAppId((int) db.insertEntry("App", 0, 0, "0000-03-04", 0, 3, -1, null, "birthdays"));
		db.updateNewAppId((int) db.insertEntry("Memory", 0, 0, "2001-05-06", 1, 9, -1, null, "birthdays"));

		// The first call returns all three rows, the second drops "Memory", and with true as the
		// third argument only "App" remains.
		assertEquals(3, names(db.getAllEntriesForView(0, 0, 0)).size());
		assertFalse(names(db.getAllEntriesForView(1, 0, 0)).contains("Memory"));
		assertEquals(List.of("App"), names(db.getAllEntriesForView(1, 0, true)));
	}

	@Test
	public void syncClaimsTheEventAddedInTheAppAndKeepsTheUsersReminder() {
		// added in the editor before the contacts provider gave the event its id
		db.syncEntries("Ann", 7, 0, "1990-05-01", 0, 3, -1, "", 1);

		// The first call had event id -1; these two carry id 42 for the same contact 7 and update
		// that one row, so the date follows the latest sync while column 3 keeps the 0 from the
		// first call.
		db.syncEntries("Ann", 7, 0, "1990-05-01", 1, 3, 42, null, 0);
		db.syncEntries("Ann B.", 7, 0, "1990-05-02", 1, 3, 42, null, 0);
		Cursor c = db.getContactIdEntryForEdit(7);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals("1990-05-02", c.getString(2));
		assertEquals(0, c.getInt(3));
		assertEquals(42, c.getInt(5));
		c.close();
	}

	@Test
	public void aContactsEventsMovedToTheAppBecomeOneAppEntry() {
		db.syncEntries("Bob", 9, 0, "1980-02-03", 1, 3, 20, null, 0);
		db.syncEntries("Bob", 9, 0, "2005-07-08", 1, 1, 21, null, 0);
		// The second move returns false because contact 9 has nothing left to move; its two events
		// become two rows sharing one app id.
		assertTrue(db.moveContactIdtoApp(9));
		assertFalse(db.moveContactIdtoApp(9));
		Cursor c = db.getAllEntriesForView(1, 0, 1);
		assertEquals(2, c.getCount());
		c.moveToFirst();
		int appId = c.getInt(c.getColumnIndex("app_id"));
		c.close();
		assertEquals(2, names(db.getAppIdEntryForEdit(appId)).size());
	}
}
