/*
 * Read-only view of one birth date, its label and its raw contact.
 */
package my.cylavik.model;

import java.util.Calendar;

public interface DateOfBirth {

    public int getId();

    public Calendar getDate();

    public String getLabel();

    public RawContact getRawContact();
}
