package my.cylavik;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/**
 * The app's own database "birthdays", one instance for the whole process.
 * <ul>
 * <li>birthdays: the events (from the contacts, or app-only entries with app_id = their first
 * row's _id), bday "yyyy-MM-dd" with year "0000" when unknown, reminder 0 off / 1 on / 2 once,
 * event_type 0 custom / 1 anniversary / 2 other / 3 birthday / 9 memory day, event_id = the
 * contacts Data _id (-1 unknown), last_sync in epoch seconds;</li>
 * <li>mycelebrations: the holidays (event type 4), nums = how many contacts are linked;</li>
 * <li>mycelebrationcontacts: the contacts linked to a holiday (id_holiday);</li>
 * <li>mytemplates: the greeting templates per event type.</li>
 * </ul>
 * open() may be called again while open; close() closes the connection, so the next open() reads
 * the file anew (a restore writes over it).
 */
public class DBAdapter {

	public static final String DATABASE_NAME = "birthdays";
	private static final int DATABASE_VERSION = 2;

	public static final String TABLE_BIRTHDAYS = "birthdays";
	public static final String TABLE_HOLIDAYS = "mycelebrations";
	public static final String TABLE_HOLIDAY_CONTACTS = "mycelebrationcontacts";
	public static final String TABLE_TEMPLATES = "mytemplates";

	/** Next occurrence first: dates from today on by month-day, then those already past this year. */
	private static final String ORDER_NEXT_DATE = "(substr(bday, 6, 5) < strftime('%m-%d', 'now', 'localtime')), substr(bday, 6, 5), name";

	private static final String ENTRY_COLUMNS = "_id, name, contact_id, app_id, app_img, bday, reminder, event_type, event_label, event_id, last_sync, nums";

	private static DBAdapter instance;

	private final Context context;
	private final DatabaseHelper helper;
	private SQLiteDatabase db;

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
			// One self-contained file, so that the backup can copy it as it is
			setWriteAheadLoggingEnabled(false);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_BIRTHDAYS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "name TEXT, contact_id INTEGER DEFAULT 0, app_id INTEGER DEFAULT 0, app_img TEXT DEFAULT '0', "
					+ "bday TEXT NOT NULL, reminder INTEGER DEFAULT 1, event_type INTEGER DEFAULT 3, event_label TEXT, "
					+ "event_id INTEGER DEFAULT -1, last_sync INTEGER DEFAULT 0, nums INTEGER DEFAULT 0)");
			db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_HOLIDAYS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "name TEXT, bday TEXT NOT NULL, reminder INTEGER DEFAULT 1, event_type INTEGER DEFAULT 4, "
					+ "event_label TEXT, nums INTEGER DEFAULT 0)");
			db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_HOLIDAY_CONTACTS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "name TEXT, contact_id INTEGER, id_holiday INTEGER)");
			createTemplates(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			onCreate(db);
		}

		static void createTemplates(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_TEMPLATES + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "type INTEGER, template TEXT, subject TEXT, language TEXT, active INTEGER DEFAULT 1)");
		}
	}

	private DBAdapter(Context context) {
		this.context = context.getApplicationContext();
		helper = new DatabaseHelper(this.context);
	}

	/** One instance per application. */
	public static synchronized DBAdapter getInstance(Context context) {
		if (instance == null || instance.context != context.getApplicationContext()) {
			if (instance != null) instance.close();
			instance = new DBAdapter(context);
		}
		return instance;
	}

	/** Opens the connection; does nothing when it is already open. */
	public synchronized DBAdapter open() {
		if (db == null || !db.isOpen()) db = helper.getWritableDatabase();
		return this;
	}

	public synchronized void close() {
		helper.close();
		db = null;
	}

	/** The open connection; opened here when a caller forgot to. */
	private synchronized SQLiteDatabase db() {
		open();
		return db;
	}

	private static String[] args(Object... values) {
		String[] result = new String[values.length];
		for (int i = 0; i < values.length; i++) result[i] = String.valueOf(values[i]);
		return result;
	}

	private static long now() {
		return System.currentTimeMillis() / 1000;
	}

	// ---------------------------------------------------------------- events

	/**
	 * Adds a row to table "birthdays" (an event) or "mycelebrations" (a holiday: name, date,
	 * reminder, label). Returns the new row id, -1 on error.
	 */
	public long insertEntry(String name, int contactId, int appId, String bday, int reminder, int eventType,
			int eventId, String eventLabel, String table) {
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("bday", bday);
		values.put("reminder", reminder);
		values.put("event_type", eventType);
		values.put("event_label", eventLabel);
		if (!TABLE_HOLIDAYS.equals(table)) {
			values.put("contact_id", contactId);
			values.put("app_id", appId);
			values.put("app_img", "0");
			values.put("event_id", eventId);
			values.put("last_sync", now());
		}
		return db().insert(table, null, values);
	}

	/** A new app-only entry takes its own row id as its app id. */
	public void updateNewAppId(int rowId) {
		db().execSQL("UPDATE " + TABLE_BIRTHDAYS + " SET app_id = _id WHERE _id = ?", args(rowId));
	}

	/**
	 * The events for a list, next date first.
	 * @param view 0 all events, 1 and 3 all but memory days, 9 the memory days only
	 * @param filterNoRem 1: only the events with a reminder
	 * @param noContactsPerm 1: the contacts cannot be read, so only the app's own entries
	 */
	public Cursor getAllEntriesForView(int view, int filterNoRem, int noContactsPerm) {
		String where = "1";
		if (view == 9) where += " AND event_type = 9";
		else if (view != 0) where += " AND event_type <> 9";
		if (filterNoRem == 1) where += " AND reminder > 0";
		if (noContactsPerm == 1) where += " AND app_id > 0";
		return db().rawQuery("SELECT " + ENTRY_COLUMNS + " FROM " + TABLE_BIRTHDAYS + " WHERE " + where
				+ " ORDER BY " + ORDER_NEXT_DATE, null);
	}

	/** As above, with noContactsPerm true when the contacts cannot be read. */
	public Cursor getAllEntriesForView(int view, int filterNoRem, boolean noContactsPerm) {
		return getAllEntriesForView(view, filterNoRem, noContactsPerm ? 1 : 0);
	}

	/**
	 * Stores one event. With sync 0 (the contacts import) the row of the same contact event is
	 * updated (found by the contacts Data id, or by type and date when that id is not known yet),
	 * keeping its reminder; with sync 1 (an event added in the app) a new row is always added.
	 * Either way the row is stamped with the sync time.
	 */
	public void syncEntries(String name, int contactId, int appId, String bday, int reminder, int eventType,
			int eventId, String eventLabel, int sync) {
		long rowId = sync == 0 ? findContactEvent(contactId, appId, bday, eventType, eventId, eventLabel) : -1;
		if (rowId == -1) {
			insertEntry(name, contactId, appId, bday, reminder, eventType, eventId, eventLabel, TABLE_BIRTHDAYS);
			return;
		}
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("bday", bday);
		values.put("event_type", eventType);
		values.put("event_label", eventLabel);
		values.put("event_id", eventId);
		values.put("last_sync", now());
		db().update(TABLE_BIRTHDAYS, values, "_id = ?", args(rowId));
	}

	/**
	 * The row holding this contact event, or -1: the row with its Data id, else one with the same
	 * type, date and (when given, for other than birthdays and anniversaries) label.
	 */
	private long findContactEvent(int contactId, int appId, String bday, int eventType, int eventId, String eventLabel) {
		boolean anyLabel = eventLabel == null;
		Cursor c = db().rawQuery("SELECT _id FROM " + TABLE_BIRTHDAYS + " WHERE contact_id = ? AND app_id = ? AND "
				+ "((event_id = ? AND event_id <> -1) OR (event_type = ? AND bday = ? AND (event_type IN (1, 3) OR "
				+ (anyLabel ? "?" : "ifnull(event_label, '') = ?") + "))) ORDER BY event_id = ? DESC",
				args(contactId, appId, eventId, eventType, bday, anyLabel ? 1 : eventLabel, eventId));
		try {
			return c.moveToFirst() ? c.getLong(0) : -1;
		} finally {
			c.close();
		}
	}

	/** Only checks: true when this contact event is not in the app's table yet. */
	public boolean manualSyncEntries(String name, int contactId, String bday, int eventType, int eventId, int sync) {
		return findContactEvent(contactId, 0, bday, eventType, eventId, null) == -1;
	}

	/** Removes the contacts' events that the sync begun at this time (epoch seconds) did not meet. */
	public void cleanUp(long syncStart) {
		db().delete(TABLE_BIRTHDAYS, "contact_id > 0 AND app_id = 0 AND last_sync < ?", args(syncStart));
	}

	/** Columns _id, bday of the one-time (reminder 2) events. */
	public Cursor getAllOnceEntries() {
		return db().rawQuery("SELECT _id, bday FROM " + TABLE_BIRTHDAYS + " WHERE reminder = 2", null);
	}

	/** Columns event_type, event_id, bday of one row. */
	public Cursor getEvTypeEvIdBDays(int rowId) {
		return db().rawQuery("SELECT event_type, event_id, bday FROM " + TABLE_BIRTHDAYS + " WHERE _id = ?", args(rowId));
	}

	/** Columns name, app_img of one row. */
	public Cursor getNameAppImg(int rowId) {
		return db().rawQuery("SELECT name, app_img FROM " + TABLE_BIRTHDAYS + " WHERE _id = ?", args(rowId));
	}

	/**
	 * Changes a row's date, reminder, type and label. table 2: an event of "birthdays"; table 1: a
	 * holiday, whose name is its label.
	 */
	public void updateEntryFromEdit(long rowId, String bday, int reminder, int eventType, String eventLabel, int table) {
		ContentValues values = new ContentValues();
		values.put("bday", bday);
		values.put("reminder", reminder);
		values.put("event_label", eventLabel);
		if (table == 1) {
			values.put("name", eventLabel);
			db().update(TABLE_HOLIDAYS, values, "_id = ?", args(rowId));
		} else {
			values.put("event_type", eventType);
			db().update(TABLE_BIRTHDAYS, values, "_id = ?", args(rowId));
		}
	}

	private static final String EDIT_COLUMNS = "SELECT _id, name, bday, reminder, event_type, event_id, event_label FROM "
			+ TABLE_BIRTHDAYS + " WHERE ";

	/** Columns _id, name, bday, reminder, event_type, event_id, event_label of a contact's events. */
	public Cursor getContactIdEntryForEdit(Integer contactId) {
		return db().rawQuery(EDIT_COLUMNS + "contact_id = ? AND app_id = 0", args(contactId));
	}

	/** The same columns for the events of an app-only entry. */
	public Cursor getAppIdEntryForEdit(Integer appId) {
		return db().rawQuery(EDIT_COLUMNS + "app_id = ?", args(appId));
	}

	/**
	 * Sets the name (which 0) or the photo file name (which 1) of an app-only entry (appId > 0) or
	 * of a contact's events.
	 */
	public void updateAppContact(int contactId, int appId, String name, String imgName, int which) {
		ContentValues values = new ContentValues();
		if (which == 0) values.put("name", name);
		else values.put("app_img", imgName);
		if (appId > 0) db().update(TABLE_BIRTHDAYS, values, "app_id = ?", args(appId));
		else db().update(TABLE_BIRTHDAYS, values, "contact_id = ? AND app_id = 0", args(contactId));
	}

	/**
	 * Turns the events of a contact that can no longer be read into one app-only entry. Returns
	 * false when there was nothing to move.
	 */
	public boolean moveContactIdtoApp(int contactId) {
		Cursor c = db().rawQuery("SELECT MIN(_id) FROM " + TABLE_BIRTHDAYS + " WHERE contact_id = ? AND app_id = 0",
				args(contactId));
		long appId = c.moveToFirst() && !c.isNull(0) ? c.getLong(0) : 0;
		c.close();
		if (appId == 0) return false;
		ContentValues values = new ContentValues();
		values.put("app_id", appId);
		values.put("contact_id", 0);
		values.put("event_id", -1);
		return db().update(TABLE_BIRTHDAYS, values, "contact_id = ? AND app_id = 0", args(contactId)) > 0;
	}

	/** Deletes the events of a contact. */
	public void delContactEntries(int contactId) {
		db().delete(TABLE_BIRTHDAYS, "contact_id = ? AND app_id = 0", args(contactId));
	}

	/** The folder of the app-only entries' photos. */
	private File photoDir() {
		return new File(context.getExternalFilesDir(null), "myBirthdays/appPhotos");
	}

	/** Deletes the photo file of an app-only entry and clears its name. */
	public void delImgAppContact(int appId) {
		Cursor c = db().rawQuery("SELECT DISTINCT app_img FROM " + TABLE_BIRTHDAYS + " WHERE app_id = ? AND app_img <> '0'",
				args(appId));
		while (c.moveToNext()) {
			File f = new File(photoDir(), c.getString(0));
			if (f.exists()) f.delete();
		}
		c.close();
		ContentValues values = new ContentValues();
		values.put("app_img", "0");
		db().update(TABLE_BIRTHDAYS, values, "app_id = ?", args(appId));
	}

	/** Deletes the photo files that no row names. */
	public void delUnusedImgAppContact() {
		Set<String> used = new HashSet<>();
		Cursor c = db().rawQuery("SELECT DISTINCT app_img FROM " + TABLE_BIRTHDAYS, null);
		while (c.moveToNext()) used.add(c.getString(0));
		c.close();
		File[] files = photoDir().listFiles();
		if (files == null) return;
		for (File f : files) {
			if (f.isFile() && !used.contains(f.getName())) f.delete();
		}
	}

	/**
	 * Deletes by id. mode 1: one contact of a holiday; 2: all contacts of the holiday with this
	 * id; 3: one event; 4: a holiday with its contacts.
	 */
	public void deleteEntry(long id, int mode) {
		SQLiteDatabase db = db();
		switch (mode) {
			case 1:
				db.delete(TABLE_HOLIDAY_CONTACTS, "_id = ?", args(id));
				break;
			case 2:
				db.delete(TABLE_HOLIDAY_CONTACTS, "id_holiday = ?", args(id));
				break;
			case 3:
				db.delete(TABLE_BIRTHDAYS, "_id = ?", args(id));
				break;
			case 4:
				db.delete(TABLE_HOLIDAY_CONTACTS, "id_holiday = ?", args(id));
				db.delete(TABLE_HOLIDAYS, "_id = ?", args(id));
				break;
		}
	}

	// ---------------------------------------------------------------- restore

	/** Columns _id, name, contact_id: one row per contact that has events. */
	public Cursor getAllDistinctContactId() {
		return db().rawQuery("SELECT MIN(_id) AS _id, name, contact_id FROM " + TABLE_BIRTHDAYS
				+ " WHERE contact_id > 0 AND app_id = 0 GROUP BY contact_id", null);
	}

	/** Columns _id, name, contact_id, bday, reminder, event_type, event_label of the contacts' events. */
	public Cursor getAllDistinctEntries() {
		return db().rawQuery("SELECT MIN(_id) AS _id, name, contact_id, bday, reminder, event_type, event_label FROM "
				+ TABLE_BIRTHDAYS + " WHERE contact_id > 0 AND app_id = 0 GROUP BY contact_id, bday, event_type, event_label", null);
	}

	/** Columns _id, name, contact_id of every holiday's contacts. */
	public Cursor getAllHolidaysContacts() {
		return db().rawQuery("SELECT _id, name, contact_id FROM " + TABLE_HOLIDAY_CONTACTS, null);
	}

	/** Moves rows from one contact id to another; table 1: the events, 2: the holidays' contacts. */
	public void updateContactId(long oldContactId, int newContactId, int table) {
		ContentValues values = new ContentValues();
		values.put("contact_id", newContactId);
		if (table == 1) db().update(TABLE_BIRTHDAYS, values, "contact_id = ? AND app_id = 0", args(oldContactId));
		else db().update(TABLE_HOLIDAY_CONTACTS, values, "contact_id = ?", args(oldContactId));
	}

	// ---------------------------------------------------------------- holidays

	/** Columns _id, name, bday, reminder, event_type, event_label, nums of the holidays, next date first. */
	public Cursor getAllHolidaysForView() {
		return db().rawQuery("SELECT _id, name, bday, reminder, event_type, event_label, nums FROM " + TABLE_HOLIDAYS
				+ " ORDER BY " + ORDER_NEXT_DATE, null);
	}

	/** Columns _id, name, contact_id of one holiday's contacts. */
	public Cursor getAllHolidayForView(int idHoliday) {
		return db().rawQuery("SELECT _id, name, contact_id FROM " + TABLE_HOLIDAY_CONTACTS
				+ " WHERE id_holiday = ? ORDER BY name", args(idHoliday));
	}

	public void insertContactHoliday(String name, int contactId, int idHoliday) {
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("contact_id", contactId);
		values.put("id_holiday", idHoliday);
		db().insert(TABLE_HOLIDAY_CONTACTS, null, values);
	}

	/** Stores how many contacts a holiday has. */
	public void updateHolidayCount(int idHoliday, int count) {
		ContentValues values = new ContentValues();
		values.put("nums", count);
		db().update(TABLE_HOLIDAYS, values, "_id = ?", args(idHoliday));
	}

	// ---------------------------------------------------------------- templates

	/**
	 * Makes sure the templates table exists and holds a template for this event type: when it has
	 * none this one is stored, active.
	 */
	public void checkTableExist(String table, int type, String template, String subject, String language, int replace) {
		SQLiteDatabase db = db();
		DatabaseHelper.createTemplates(db);
		Cursor c = db.rawQuery("SELECT COUNT(*) FROM " + table + " WHERE type = ?", args(type));
		boolean missing = c.moveToFirst() && c.getInt(0) == 0;
		c.close();
		if (missing) {
			ContentValues values = new ContentValues();
			values.put("type", type);
			values.put("template", template);
			values.put("subject", subject);
			values.put("language", language);
			values.put("active", 1);
			db.insert(table, null, values);
		}
	}

	/** Columns _id, type, template, subject, language, active of the templates of an event type. */
	public Cursor getTemplateByType(int type) {
		return db().rawQuery("SELECT _id, type, template, subject, language, active FROM " + TABLE_TEMPLATES
				+ " WHERE type = ? ORDER BY _id", args(type));
	}

	/** Saves the template of an event type (the templates screen). */
	public void updateTemplate(int type, String template, String subject, int active) {
		ContentValues values = new ContentValues();
		values.put("template", template);
		values.put("subject", subject);
		values.put("active", active);
		if (db().update(TABLE_TEMPLATES, values, "type = ?", args(type)) == 0) {
			values.put("type", type);
			db().insert(TABLE_TEMPLATES, null, values);
		}
	}
}
