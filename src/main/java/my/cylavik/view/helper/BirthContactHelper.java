/*
 * Turns the rows of a contacts cursor into a list of BirthContact objects, one per row in cursor
 * order. A row gets a birthday only when it has a raw contact and its date parses; the cursor is
 * read from its current position and is closed afterwards, so callers must not use it again.
 */
package my.cylavik.view.helper;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import my.cylavik.database.Database;
import my.cylavik.database.DeviceContact;
import my.cylavik.database.DeviceDateOfBirth;
import my.cylavik.database.DeviceRawContact;

public class BirthContactHelper {

	/** The contacts of a Database.getAllContacts cursor, which is closed here. */
	public static List<BirthContact> createBirthContactList(Cursor cursor) {
		List<BirthContact> list = new ArrayList<>();
		while (cursor.moveToNext()) {
			DeviceContact contact = new DeviceContact(cursor.getInt(0), cursor.getString(1));
			DeviceDateOfBirth dateOfBirth = null;
			// A row whose date column is null or fails to parse still yields its contact, only
			// with a null birthday.
			Calendar date = Database.parse(cursor.getString(6));
			if (!cursor.isNull(2) && date != null) {
				DeviceRawContact raw = new DeviceRawContact(cursor.getInt(2), cursor.getString(3), cursor.getString(4), contact);
				dateOfBirth = new DeviceDateOfBirth(cursor.getInt(5), date, cursor.getString(7), raw);
			}
			list.add(new BirthContact(contact, dateOfBirth));
		}
		cursor.close();
		return list;
	}
}
