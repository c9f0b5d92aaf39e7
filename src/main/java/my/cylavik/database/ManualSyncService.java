/*
 * Reads every contact event row from the contacts provider and turns its date into the form
 * "yyyy-MM-dd". Each row is passed to DBAdapter.manualSyncEntries, and a bean is added to the
 * result for each row that call accepts. After the loop it loads the adapter's once entries and
 * deletes, with flag 3, each one whose date fails EditBirthdayDialog.checkOnceDate. The adapter is
 * opened before any sync call and closed together with the contacts cursor at the end.
 */
package my.cylavik.database;

import android.content.Context;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.Data;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import my.cylavik.BirthdayBean;
import my.cylavik.DBAdapter;
import my.cylavik.EditBirthdayDialog;
import my.cylavik.util.DateUtility;

/**
 * Class for syncing phones contacts with internal databases. Observing contacts with "Birthday"
 * and "Anniversary" date types are supported.
 *
 */
public class ManualSyncService {

    /**
     * Returns the beans for rows that manualSyncEntries accepted, in display-name order, or null
     * when the contacts query returns no rows at all.
     */
    public static ArrayList<BirthdayBean> syncService(Context _context) {
        DBAdapter dba = DBAdapter.getInstance(_context);
        // The selection keeps only Data rows whose MIMETYPE is the event item type, sorted by
        // display name, so the returned list follows that order.
        Cursor people = _context.getContentResolver().query(
                Data.CONTENT_URI,
                new String[] {Event.CONTACT_ID, Event.PHOTO_ID, Event.DISPLAY_NAME,
                        Event.START_DATE, Event.TYPE, Event._ID, Event.LABEL },
                Event.MIMETYPE + "='" + Event.CONTENT_ITEM_TYPE + "' ",
                null, Event.DISPLAY_NAME);
        dba.open();
        String birthday;
        int cnt = people.getCount();
        String name;
        Integer eventType;      // 1 - Anniversary
        // 3 - Birthday
        String label;           //  Other, Event
        // Stays null unless the cursor has rows, so callers must tell null apart from an empty
        // list.
        ArrayList<BirthdayBean> al = null;

        if (cnt > 0) {          // if some contacts found
            Integer contactId, appId;
            al = new ArrayList<BirthdayBean>();
            // For birthday and anniversary types the label is left null, and only other event
            // types read the LABEL column.
            while (people.moveToNext()) {
                contactId = people.getInt(people.getColumnIndex(Event.CONTACT_ID));
                name = people.getString(people.getColumnIndex(Event.DISPLAY_NAME));
                birthday = people.getString(people.getColumnIndex(Event.START_DATE));
                eventType = people.getInt(people.getColumnIndex(Event.TYPE));
                appId = people.getInt(people.getColumnIndex(Event._ID));
                // get custom event label only if it's not "birthday" or "anniversary" type
                label = (eventType == Event.TYPE_BIRTHDAY || eventType == Event.TYPE_ANNIVERSARY) ? null :
                        people.getString(people.getColumnIndex(Event.LABEL));

                // fix strange contacts in database with birthday 19000101 (0:0:0 current timezone)
                try {
                    // A date containing a dot takes the local-format branch; any other string goes
                    // to DateUtility.parseDate.
                    if (birthday.contains(".")) {
                        boolean dateFormatSpecific = false;
                        //in case dates on contacts are formated "1 января 2000"
                        if (birthday.contains("я") || birthday.contains("е") ||
                                birthday.contains("и") || birthday.contains("а") ||
                                birthday.contains("о")) {
                            // Month-word form, for example "5 мар. 1990": splitting on spaces
                            // gives ["5", "мар.", "1990"], the first three letters "мар" match
                            // index 2, and the date becomes "5.3.1990".
                            String[] arrBirthday = birthday.split(" ");
                            String mmm = arrBirthday[1].substring(0, 3);
                            String[] arrMonth = {"янв", "фев", "мар", "апр", "мая", "июн", "июл",
                                    "авг", "сен", "окт", "ноя", "дек"};
                            // The flag ends the search at the first match; if no month matches, it
                            // stays false and the original string is parsed with the "dd MMM yyyy"
                            // pattern.
                            for (int i = 0; (!dateFormatSpecific) && (i < 12); i++)
                                if (arrMonth[i].equals(mmm)) {
                                    dateFormatSpecific = true;
                                    birthday = arrBirthday[0] + '.' + (i + 1) + '.' + arrBirthday[2];
                                }
                        } else {    // dates are formated "01.01.2000"
                            dateFormatSpecific = true;
                        }

                        // select birthday date format (1 - Jan 2015, 01.01.2015)
                        Locale ru = new Locale("ru");
                        // Both patterns below read month words in Russian; the default locale
                        // stays as it is.
                        SimpleDateFormat sdf;
                        // Continuing the example, "5.3.1990" is parsed with "dd.MM.yyyy", which
                        // accepts single-digit day and month, and is formatted as "1990-03-05".
                        if (dateFormatSpecific == false)
                            sdf = new SimpleDateFormat("dd MMM yyyy", ru);
                        else
                            sdf = new SimpleDateFormat("dd.MM.yyyy", ru);

                        // format birthday into unified date format "yyyy-MM-dd"
                        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                        birthday = formatter.format(sdf.parse(birthday));

                        // A year of "1900" becomes "0000" when the "year_1900" preference is true,
                        // which is also its default when unset: "1900-07-14" turns into
                        // "0000-07-14".
                        String[] arrBirth = birthday.split("-");
                        // 1900-01-01 or 0000-01-01 birthday correction
                        if (arrBirth[0].equals("1900") &&
                                PreferenceManager.getDefaultSharedPreferences(_context)
                                        .getBoolean("year_1900", true)) {
                            arrBirth[0] = "0000";
                            birthday = arrBirth[0] + '-' + arrBirth[1] + '-' + arrBirth[2];
                        }
                    } else {        // if birthday is in SQL-like date format "yyyy-MM-dd)
                        birthday = DateUtility.getStandardDate(DateUtility.parseDate(birthday));
                    }

                    // updates one contact and collects the synced entries
                    if (dba.manualSyncEntries(name, contactId, birthday, eventType, appId, 0)) {
                        // A bean is built only when manualSyncEntries returns true; its row id is
                        // the contact data _ID, its app id is 0 and its reminder is 1.
                        BirthdayBean b = new BirthdayBean();
                        b.setRowId(appId);
                        b.setName(name);
                        b.setContactId(contactId);
                        b.setAppId(0);
                        b.setBirthday(birthday);
                        b.setReminder(1);
                        b.setEventType(eventType);
                        b.setEventLabel(label);
                        al.add(b);
                        Log.d("response ", b.getName() +
                                " | " + b.getBirthday() +
                                " | " + b.getEventType() +
                                " | " + b.getContactId() +
                                " | " + b.isIschecked());
                    }
                }
                catch (ParseException pe) {
                    // A ParseException skips only this row and the loop goes on; other exceptions
                    // are not caught here.
                    Log.e("Birthdays", "An error occured while parsing the birthdate.", pe);
                }
            }

            // handle situation with in contact saved once events
            Cursor allOnce = dba.getAllOnceEntries();
            // The once entries are copied into beans first, so the cursor is closed before any
            // deleteEntry call runs.
            ArrayList<BirthdayBean> alOnce = new ArrayList<BirthdayBean>();
            while (allOnce.moveToNext()) {
                BirthdayBean birthdayBean = new BirthdayBean();
                birthdayBean.setRowId(allOnce.getLong(allOnce.getColumnIndex("_id")));
                birthdayBean.setBirthday(allOnce.getString(allOnce.getColumnIndex("bday")));
                alOnce.add(birthdayBean);
            }
            allOnce.close();
            BirthdayBean[] arrOnce = new BirthdayBean[alOnce.size()];
            alOnce.toArray(arrOnce);
            for (int i = 0; i < alOnce.size(); i++) {
                BirthdayBean b = arrOnce[i];
                // Each entry whose stored date fails checkOnceDate is deleted with flag 3.
                if (!EditBirthdayDialog.checkOnceDate(b.getBirthday()))
                    // mark for deletion wrong in contact entries from reminders table
                    dba.deleteEntry(b.getRowId(), 3);
            }
        }
        // The contacts cursor and the adapter are both closed before returning, while the
        // collected beans stay available to the caller.
        people.close();
        dba.close();
        return al;
    }
}
