/*
 * Read-only view of an account-bound raw contact, its dates and parent contact.
 */
package my.cylavik.model;

import java.util.List;

public interface RawContact {

    public String getAccountType();

    public String getAccountName();

    public List<DateOfBirth> getDatesOfBirth();

    public Contact getContact();

    public int getId();
}
