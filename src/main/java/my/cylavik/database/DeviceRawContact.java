/*
 * Holds one raw contact's id, account type and account name, its contact, and its birthdays. On
 * construction it appends itself to the contact's raw-contact list, and each DeviceDateOfBirth
 * built for it later adds itself to datesOfBirth.
 */
package my.cylavik.database;

import java.util.ArrayList;
import java.util.List;

import my.cylavik.model.Contact;
import my.cylavik.model.DateOfBirth;
import my.cylavik.model.RawContact;

/** One account's part of a phone contact; adds itself to its contact. */
public class DeviceRawContact implements RawContact {

	private final int id;
	private final String accountType;
	private final String accountName;
	private final Contact contact;
	/**
	 * Starts empty; getDatesOfBirth returns this very list, which is how DeviceDateOfBirth adds to
	 * it.
	 */
	private final List<DateOfBirth> datesOfBirth = new ArrayList<>();

	public DeviceRawContact(int id, String accountType, String accountName, Contact contact) {
		this.id = id;
		this.accountType = accountType;
		this.accountName = accountName;
		this.contact = contact;
		// The contact must be non-null, and its getRawContacts must return a list that can be
		// added to, as DeviceContact's does.
		contact.getRawContacts().add(this);
	}

	@Override
	public String getAccountType() {
		return accountType;
	}

	@Override
	public String getAccountName() {
		return accountName;
	}

	@Override
	public List<DateOfBirth> getDatesOfBirth() {
		return datesOfBirth;
	}

	@Override
	public Contact getContact() {
		return contact;
	}

	@Override
	public int getId() {
		return id;
	}
}
