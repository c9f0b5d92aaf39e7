package my.cylavik.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentResolver;

import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import my.cylavik.PhoneContacts;
import my.cylavik.model.Contact;
import my.cylavik.view.helper.BirthContact;
import my.cylavik.view.helper.BirthContactHelper;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

	@Test
	public void readsThePhonesContactsWithTheirBirthdays() throws Exception {
		ContentResolver resolver = PhoneContacts.install();
		int ann = PhoneContacts.add("Ann", "1", "2000-06-07", "3", "1990-05-04");
		PhoneContacts.add("Bob");
		Database database = new Database(resolver);

		List<BirthContact> all = BirthContactHelper.createBirthContactList(database.getAllContacts(3));
		assertEquals(2, all.size());
		assertEquals("Ann", all.get(0).toString());
		assertEquals(Calendar.MAY, all.get(0).getDateOfBirth().getDate().get(Calendar.MONTH));
		assertNull(all.get(1).getDateOfBirth());
		assertNull(BirthContactHelper.createBirthContactList(database.getAllContacts(0)).get(0).getDateOfBirth());

		Contact contact = database.getContact(ann);
		assertEquals("Ann", contact.getName());
		assertEquals(1, contact.getRawContacts().get(0).getDatesOfBirth().size());
		assertNull(database.getContact(ann + 100));
	}
}
