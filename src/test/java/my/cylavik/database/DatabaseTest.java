/*
 * Checks that a contact holding both an anniversary and a birthday yields the birthday as its
 * single date of birth.
 */
package my.cylavik.database;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import my.cylavik.PhoneContacts;
import my.cylavik.view.helper.BirthContactHelper;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

	/** A contact's birthday, not its anniversary (stored before it), is its date of birth. */
	@Test
	public void theBirthdayNotTheAnniversaryIsTheDateOfBirth() throws Exception {
		Database database = new Database(PhoneContacts.install());
		int ann = PhoneContacts.add("Ann", "1", "2000-06-07", "3", "1990-05-04");

		// Calendar.MAY comes from the 1990-05-04 birthday; taking the anniversary would give JUNE.
		assertEquals(Calendar.MAY, BirthContactHelper.createBirthContactList(database.getAllContacts(3))
				.get(0).getDateOfBirth().getDate().get(Calendar.MONTH));
		// Exactly one date of birth, so the anniversary is not kept as a second.
		assertEquals(1, database.getContact(ann).getRawContacts().get(0).getDatesOfBirth().size());
	}
}
