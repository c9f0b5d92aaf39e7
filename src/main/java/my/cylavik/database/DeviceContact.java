/*
 * Holds a contact's id and name with a list of its raw contacts, which starts empty and fills as
 * each DeviceRawContact built for it adds itself.
 */
package my.cylavik.database;

import java.util.ArrayList;
import java.util.List;

import my.cylavik.model.Contact;
import my.cylavik.model.RawContact;

/** A contact of the phone. */
public class DeviceContact implements Contact {

	private final int id;
	private final String name;
	private final List<RawContact> rawContacts = new ArrayList<>();

	public DeviceContact(int id, String name) {
		this.id = id;
		this.name = name;
	}

	@Override
	public int getId() {
		return id;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public List<RawContact> getRawContacts() {
		// The list itself is returned, so callers change the stored list.
		return rawContacts;
	}
}
