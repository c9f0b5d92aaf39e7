/*
 * Holds one birthday event's id, date, label and raw contact. Building it is enough to link it,
 * because the constructor appends it to that raw contact's dates-of-birth list.
 */
package my.cylavik.database;

import java.util.Calendar;

import my.cylavik.model.DateOfBirth;
import my.cylavik.model.RawContact;

/** A birthday event row of a phone contact; adds itself to its raw contact. */
public class DeviceDateOfBirth implements DateOfBirth {

	private final int id;
	private final Calendar date;
	private final String label;
	private final RawContact rawContact;

	public DeviceDateOfBirth(int id, Calendar date, String label, RawContact rawContact) {
		this.id = id;
		this.date = date;
		this.label = label;
		this.rawContact = rawContact;
		// Needs a non-null raw contact whose list can be added to; building the same row twice
		// lists it twice.
		rawContact.getDatesOfBirth().add(this);
	}

	@Override
	public int getId() {
		return id;
	}

	@Override
	public Calendar getDate() {
		return date;
	}

	@Override
	public String getLabel() {
		return label;
	}

	@Override
	public RawContact getRawContact() {
		return rawContact;
	}
}
