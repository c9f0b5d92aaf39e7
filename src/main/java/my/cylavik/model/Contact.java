/*
 * Read-only view of a contact: its ID, name and raw contacts.
 */
package my.cylavik.model;

import java.util.List;

public interface Contact {

    public int getId();

    public String getName();

    public List<RawContact> getRawContacts();
}
