package my.cylavik.database;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.util.Log;

import java.text.ParseException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import my.cylavik.model.Contact;
import my.cylavik.util.DateUtility;

/** Reads the phone's contacts and their birthdays. */
public class Database {

	/** Columns of getAllContacts. */
	public static final String[] CONTACT_COLUMNS = {Contacts._ID, Contacts.DISPLAY_NAME, Data.RAW_CONTACT_ID,
			RawContacts.ACCOUNT_TYPE, RawContacts.ACCOUNT_NAME, "data_id", Event.START_DATE, Event.LABEL};

	private final ContentResolver resolver;

	public Database(ContentResolver resolver) {
		this.resolver = resolver;
	}

	/** The contact with its raw contacts and their birthdays, or null when the phone has no such contact. */
	public Contact getContact(int contactId) {
		String[] id = {String.valueOf(contactId)};
		Cursor c = resolver.query(Contacts.CONTENT_URI, new String[] {Contacts._ID, Contacts.DISPLAY_NAME},
				Contacts._ID + " = ?", id, null);
		if (c == null) return null;
		DeviceContact contact = c.moveToFirst() ? new DeviceContact(contactId, c.getString(1)) : null;
		c.close();
		if (contact == null) return null;

		Map<Integer, DeviceRawContact> raws = new HashMap<>();
		c = resolver.query(RawContacts.CONTENT_URI, new String[] {RawContacts._ID, RawContacts.ACCOUNT_TYPE,
				RawContacts.ACCOUNT_NAME}, RawContacts.CONTACT_ID + " = ?", id, RawContacts._ID);
		while (c.moveToNext()) {
			raws.put(c.getInt(0), new DeviceRawContact(c.getInt(0), c.getString(1), c.getString(2), contact));
		}
		c.close();
		c = resolver.query(Data.CONTENT_URI, new String[] {Data._ID, Data.RAW_CONTACT_ID, Event.START_DATE, Event.LABEL},
				Data.CONTACT_ID + " = ? AND " + Data.MIMETYPE + " = ? AND " + Event.TYPE + " = ?",
				new String[] {id[0], Event.CONTENT_ITEM_TYPE, String.valueOf(Event.TYPE_BIRTHDAY)}, Data._ID);
		while (c.moveToNext()) {
			Calendar date = parse(c.getString(2));
			DeviceRawContact raw = raws.get(c.getInt(1));
			if (date != null && raw != null) new DeviceDateOfBirth(c.getInt(0), date, c.getString(3), raw);
		}
		c.close();
		return contact;
	}

	/** The id of the contact that holds the raw contact rawContactId. */
	public int getContactIdOfRawContact(String rawContactId) {
		Cursor c = resolver.query(RawContacts.CONTENT_URI, new String[] {RawContacts.CONTACT_ID},
				RawContacts._ID + " = ?", new String[] {rawContactId}, null);
		c.moveToFirst();
		int contactId = c.getInt(0);
		c.close();
		return contactId;
	}

	/**
	 * Every contact of the phone, by name, in the columns CONTACT_COLUMNS. With mode 3
	 * (Event.TYPE_BIRTHDAY) the row also holds the contact's birthday: its raw contact, account,
	 * Data id, date and label; with mode 0, or for a contact without one, these are null.
	 */
	public Cursor getAllContacts(int mode) {
		Map<Integer, Object[]> birthdays = new HashMap<>();
		if (mode == Event.TYPE_BIRTHDAY) {
			Cursor c = resolver.query(Data.CONTENT_URI, new String[] {Data.CONTACT_ID, Data.RAW_CONTACT_ID,
					RawContacts.ACCOUNT_TYPE, RawContacts.ACCOUNT_NAME, Data._ID, Event.START_DATE, Event.LABEL},
					Data.MIMETYPE + " = ? AND " + Event.TYPE + " = ?",
					new String[] {Event.CONTENT_ITEM_TYPE, String.valueOf(Event.TYPE_BIRTHDAY)}, Data._ID);
			while (c.moveToNext()) {
				if (birthdays.containsKey(c.getInt(0)) || parse(c.getString(5)) == null) continue;
				birthdays.put(c.getInt(0), new Object[] {c.getInt(1), c.getString(2), c.getString(3), c.getInt(4),
						c.getString(5), c.getString(6)});
			}
			c.close();
		}
		MatrixCursor result = new MatrixCursor(CONTACT_COLUMNS);
		Cursor c = resolver.query(Contacts.CONTENT_URI, new String[] {Contacts._ID, Contacts.DISPLAY_NAME}, null, null,
				Contacts.DISPLAY_NAME);
		while (c.moveToNext()) {
			Object[] birthday = birthdays.get(c.getInt(0));
			if (birthday == null) birthday = new Object[6];
			result.addRow(new Object[] {c.getInt(0), c.getString(1), birthday[0], birthday[1], birthday[2], birthday[3],
					birthday[4], birthday[5]});
		}
		c.close();
		return result;
	}

	/** A contact's date ("yyyy-MM-dd", or "--MM-dd" without a year) as a Calendar; null when unreadable. */
	public static Calendar parse(String date) {
		if (date == null) return null;
		try {
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(DateUtility.parseDate(date));
			return calendar;
		} catch (ParseException e) {
			Log.e("Birthdays", "An error occured while parsing the birthdate.", e);
			return null;
		}
	}
}
