/*
 * Fills the phone's contacts for the tests and for Start. install grants both contacts permissions
 * and registers LocalContactsProvider under the contacts authority; add then writes one contact
 * with a display name and any number of events in a single batch.
 */
package my.cylavik;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import java.util.ArrayList;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import com.android.providers.contacts.LocalContactsProvider;

/** Test fixture: the phone's contacts, in the stand-in provider, filled as a contacts app would. */
public class PhoneContacts {

	/** Registers the stand-in provider with the contacts permissions granted. */
	public static ContentResolver install() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
		// Registering under ContactsContract.AUTHORITY makes resolver calls on the contacts URIs
		// reach this provider.
		Robolectric.setupContentProvider(LocalContactsProvider.class, ContactsContract.AUTHORITY);
		return app.getContentResolver();
	}

	/** Adds a contact with events given as type, date pairs ("3", "1990-05-01"); returns its id. */
	public static int add(String name, String... typeAndDate) throws Exception {
		// The raw contact is inserted first so the later inserts can refer back to its result at
		// index 0.
		ArrayList<ContentProviderOperation> ops = new ArrayList<>();
		ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
				.withValue(RawContacts.ACCOUNT_TYPE, null).withValue(RawContacts.ACCOUNT_NAME, null).build());
		ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
				.withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
				.withValue(StructuredName.DISPLAY_NAME, name).build());
		// Arguments are read in pairs, type then date: ("3", "1990-05-01", "1", "2005-07-08") adds
		// two events, each type parsed as an int.
		for (int i = 0; i < typeAndDate.length; i += 2) {
			ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
					.withValue(Data.MIMETYPE, Event.CONTENT_ITEM_TYPE)
					.withValue(Event.TYPE, Integer.parseInt(typeAndDate[i]))
					.withValue(Event.START_DATE, typeAndDate[i + 1]).build());
		}
		// Result 0 is the raw contact's insert, whose URI ends in the new raw contact id; that id
		// is returned.
		Uri raw = RuntimeEnvironment.getApplication().getContentResolver()
				.applyBatch(ContactsContract.AUTHORITY, ops)[0].uri;
		return Integer.parseInt(raw.getLastPathSegment());
	}
}
