package my.cylavik.view.helper;

import my.cylavik.model.Contact;
import my.cylavik.model.DateOfBirth;

/** A phone contact with its birthday, or null when it has none. */
public class BirthContact {

	private final Contact contact;
	private final DateOfBirth dateOfBirth;

	public BirthContact(Contact contact, DateOfBirth dateOfBirth) {
		this.contact = contact;
		this.dateOfBirth = dateOfBirth;
	}

	public Contact getContact() {
		return contact;
	}

	public DateOfBirth getDateOfBirth() {
		return dateOfBirth;
	}

	/** The name, which the lists search in. */
	@Override
	public String toString() {
		return contact.getName();
	}
}
