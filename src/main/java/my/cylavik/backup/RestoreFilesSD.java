/*
 * Restores birthday data from a zip file that the user picks in the system document picker, then
 * brings the restored app database in line with the phone's contacts. A confirmation dialog opens
 * the picker. The picked file is copied into the app's external files directory, unzipped and
 * deleted, and then the background task runs. That task opens the restored database, remaps its
 * stored contact ids to the current contacts, syncs, and removes unused images. The db field stays
 * null until one of the get* readers assigns and opens it, and UpdateData closes it at the end, so
 * the readers must run before any db.updateContactId call.
 */
package my.cylavik.backup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.DocumentsContract;
import android.util.Log;
import android.view.Window;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.SortedSet;
import java.util.TreeSet;

import my.cylavik.BirthdayBean;
import my.cylavik.DBAdapter;
import my.cylavik.R;
import my.cylavik.UpdateZipDb;
import my.cylavik.database.Database;
import my.cylavik.database.DbSyncService;
import my.cylavik.util.BirthdayComparator;
import my.cylavik.util.DateUtility;
import my.cylavik.util.LocaleHelper;
import my.cylavik.view.comparator.BirthContactNameComparator;
import my.cylavik.view.helper.BirthContact;
import my.cylavik.view.helper.BirthContactHelper;

public class RestoreFilesSD extends AppCompatActivity {

    public static final String TAG = null;
    /**
     * Contacts-provider wrapper, created in UpdateData; it lists the phone's contacts and maps raw
     * contact ids to contact ids.
     */
    private Database dbContacts;
    /**
     * Shared adapter handle for the restored database. It is null until getRestoreContactId,
     * getRestoreEvents or getCelebrationContacts assigns it.
     */
    private DBAdapter db = null;
    /**
     * Request code passed to startActivityForResult; onActivityResult checks it so that results
     * from other requests fall through untouched.
     */
    private static final int PICK_ZIP_FILE = 2;

    /**
     * The base context goes through LocaleHelper.onAttach before it is attached, so later resource
     * lookups use the context that call returns.
     */
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView; Android throws if a feature is
        // requested after the content is set.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.making_bar);

        // Nothing else starts the restore: each creation of this activity shows the confirmation
        // prompt.
        RestoreStats();
    }

    /**
     * Because the dialog is not cancelable, back presses and outside taps do not dismiss it. The
     * prompt ends only through one of its two buttons: yes opens the picker and cancel finishes
     * the activity.
     */
    private void RestoreStats() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.restorefvr) + " (SD-card)?")
                .setCancelable(false)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    // A null initial URI lets the picker choose its own starting location.
                    openFile(null);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    finish();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.setTitle(R.string.restoreDb);
        dialog.show();
    }

    private void openFile(Uri pickerInitialUri) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        // CATEGORY_OPENABLE limits the picker to documents that can be opened as a stream, which
        // the copy step in onActivityResult relies on.
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/zip");
        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, pickerInitialUri);
        startActivityForResult(intent, PICK_ZIP_FILE);
    }

    /**
     * Success path: copy the picked zip, unzip it, delete the temporary copy, start the background
     * task. A failed copy or unzip shows an error toast and finishes. A canceled picker or missing
     * data finishes with no message.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        if (requestCode == PICK_ZIP_FILE && resultCode == Activity.RESULT_OK) {
            if (resultData != null) {
                Uri uri = resultData.getData();
                boolean status;
                // The copy is written to birthdays.zip in the app-specific external directory; dir
                // and zip_name below must name this same file for unzip to find it.
                String zipOut = (getExternalFilesDir(null)).getAbsolutePath()+File.separator+"birthdays.zip";
                status = UpdateZipDb.copyfile(RestoreFilesSD.this, uri, zipOut);
                String zip_name = "birthdays.zip";
                String dir=getExternalFilesDir(null).getAbsolutePath();
                if (status) {
                    status = UpdateZipDb.unzip(dir, zip_name);
                    // The temporary zip is deleted after any unzip attempt, whether or not it
                    // succeeded. It is kept only when the copy itself failed.
                    File f = new File(zipOut);
                    if (f.exists()) {
                        f.delete();
                    }
                }

                // The database and contacts work runs in an AsyncTask so it stays off the main
                // thread.
                if (status)
                    new restoreDataBase().execute();
                else {
                    Toast.makeText(getApplicationContext(), getString(R.string.backup_error) + " (SD-card)", Toast.LENGTH_SHORT).show();
                    finish();
                }
            } else {
                finish();
            }
        } else if (requestCode == PICK_ZIP_FILE) {
            finish();
        }
    }


    /**
     * Inner, non-static task, so it can call the activity's UpdateData and finish. The restored
     * flag is set in doInBackground and read in onPostExecute on the main thread; AsyncTask makes
     * the background write visible there.
     */
    public class restoreDataBase extends AsyncTask<Integer, Void, Void> {
        private boolean restored;

        @Override
        public void onPreExecute() {
        }

        @Override
        public Void doInBackground(Integer... params) {
            // Unzipping is expected to produce myBirthdays/birthdays here. If that file is absent,
            // nothing is changed and the restore is reported as failed.
            String dir = getApplicationContext().getExternalFilesDir(null).getAbsolutePath() + "/myBirthdays/";
            String f = dir + "birthdays";
            File dbFile = new File(f);
            if (dbFile.exists()) {
                // The restored file is opened and closed through UpdateZipDb before UpdateData
                // reads it through DBAdapter.
                UpdateZipDb ddb = new UpdateZipDb(getApplicationContext(), "birthdays", 2);
                ddb.openDataBase();
                ddb.close();
                UpdateData();
                // Syncing and removing unused images come after UpdateData, so both work with the
                // remapped contact ids.
                DbSyncService.syncService(getApplicationContext());
                DBAdapter instance = DBAdapter.getInstance(getApplicationContext());
                instance.open();
                instance.delUnusedImgAppContact();
                instance.close();
                restored = true;
            } else {
                restored = false;
            }
            return null;
        }

        /**
         * Runs on the main thread: it shows the toast chosen by restored and finishes the activity
         * in both cases.
         */
        @Override
        public void onPostExecute(Void arg0) {
            if (restored)
                Toast.makeText(getApplicationContext(), R.string.restore_success, Toast.LENGTH_LONG).show();
            else
                Toast.makeText(getApplicationContext(), R.string.backup_error, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Works in three passes over the restored database. First, stored contact ids are remapped to
     * phone contacts matched by display name, and a contact is created for each unmatched name.
     * Second, celebration rows are remapped the same way, and unmatched ones are deleted. Third,
     * any backed-up event the phone lacks is inserted into the Contacts provider.
     */
    private void UpdateData() {
        int index;
        boolean detected;
        String contactName;

//--------Update Cursor for ContactID--------
        dbContacts = new Database(getApplicationContext().getContentResolver());
        Cursor cursor = dbContacts.getAllContacts(0);
		List<BirthContact> recipientList = BirthContactHelper.createBirthContactList(cursor);

        // The set is ordered by BirthContactNameComparator. If that comparator reports two
        // contacts as equal, the TreeSet keeps only the first one added.
        SortedSet<BirthContact> BirthContactSet = new TreeSet<>(new BirthContactNameComparator());
        for (BirthContact contact:recipientList)
            BirthContactSet.add(contact);

//--------Update Cursor for ContactID--------

        ArrayList<BirthdayBean> contactIdList = getRestoreContactId();
        BirthdayBean[] contactIdArray = new BirthdayBean[contactIdList.size()];
        contactIdList.toArray(contactIdArray);
        Arrays.sort(contactIdArray, new BirthdayComparator());
        // Rows are moved to the negated new id first and given the new id only after the loop, so
        // a later entry whose old id equals a new id does not move them again.
        ArrayList<Integer> newIds = new ArrayList<>();

        for (index = 0; index < contactIdList.size(); index++) {
            detected = false;
            BirthdayBean bean = contactIdArray[index];
            String restName = bean.getName();

            for (BirthContact contact:BirthContactSet) {
                String name = contact.getContact().getName();
                int contactId = contact.getContact().getId();

                // A stored entry with a null name never matches, so it always goes on to the
                // contact-creation branch below.
                if (restName != null && restName.equals(name)) {
                    detected = true;
                    if (contactId != bean.getContactId()) {
                        db.updateContactId(bean.getContactId(), -contactId, 1);
                        newIds.add(contactId);
                    }
                }
            }
            // The batch inserts a raw contact with null account type and name. If a name exists,
            // it also adds a StructuredName row whose back reference 0 points at the raw contact
            // inserted first in the same batch.
            if (!detected) {

                ArrayList<ContentProviderOperation> cpo = new ArrayList<>();
                cpo.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                        .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                        .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                        .build());
                if (restName != null) {
                    cpo.add(ContentProviderOperation.newInsert(
                                    ContactsContract.Data.CONTENT_URI)
                                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                                    .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, restName)
                                    .build());
                }

                // If the batch or the id lookup fails, this entry's stored id is left unchanged
                // and the loop moves on to the next entry.
                try {
                    ContentProviderResult[] cpResults = getContentResolver().applyBatch(ContactsContract.AUTHORITY, cpo);
                    // The first operation in the batch is the raw contact insert. The last segment
                    // of its result URI is that raw contact's id; the contact that holds it gives
                    // the new contact id.
                    int newContactId = dbContacts.getContactIdOfRawContact(cpResults[0].uri.getLastPathSegment());
                    db.updateContactId(bean.getContactId(), -newContactId, 1);
                    newIds.add(newContactId);
                } catch (Exception e) {
                    e.printStackTrace();
                    // This runs in doInBackground, so the toast is shown on the main thread.
                    runOnUiThread(() -> Toast.makeText(getApplicationContext(), "Exception: " + e.getMessage(), Toast.LENGTH_SHORT).show());
                }
            }
        }
        // Example: stored 5 maps to phone 9 and stored 9 maps to phone 12. During the loop the
        // rows become -9 and -12, so the rows first at 5 are not caught by the 9 update. This pass
        // then turns them into 9 and 12.
        for (int newId : newIds)
            db.updateContactId(-newId, newId, 1);
//--------Update Cursor for ContactID--------

        cursor = dbContacts.getAllContacts(0);
        recipientList = BirthContactHelper.createBirthContactList(cursor);

        BirthContactSet = new TreeSet<>(new BirthContactNameComparator());
        for (BirthContact contact:recipientList)
            BirthContactSet.add(contact);

//--------Update ContactID for Celebrations--------

        ArrayList<BirthdayBean> cellebrationList = getCelebrationContacts();
        BirthdayBean[] cellebrationArray = new BirthdayBean[cellebrationList.size()];
        cellebrationList.toArray(cellebrationArray);
        // Cleared so the ids from the contact pass are not applied again to celebration rows.
        newIds.clear();

        for (index = 0; index < cellebrationList.size(); index++) {
            detected = false;
            BirthdayBean bean = cellebrationArray[index];
            String restName = bean.getName();

            for (BirthContact contact:BirthContactSet) {
                String name = contact.getContact().getName();
                int contactId = contact.getContact().getId();

                if (restName != null && restName.equals(name)) {
                    detected = true;
                    if (contactId != bean.getContactId()) {
                        db.updateContactId(bean.getContactId(), -contactId, 2);
                        newIds.add(contactId);
                    }
                }
            }
            if (!detected) {
                db.deleteEntry((int)bean.getRowId(), 1);
            }
        }
        for (int newId : newIds)
            db.updateContactId(-newId, newId, 2);
//--------Update ContactID for Celebrations--------

        ArrayList<BirthdayBean> birthdayListBackup = getRestoreEvents();
        BirthdayBean[] birthdayArrayBackup = new BirthdayBean[birthdayListBackup.size()];
        birthdayListBackup.toArray(birthdayArrayBackup);
        Arrays.sort(birthdayArrayBackup, new BirthdayComparator());

        ArrayList<BirthdayBean> birthdayListPhone = getContactIdEvents();
        BirthdayBean[] birthdayArrayPhone = new BirthdayBean[birthdayListPhone.size()];
        birthdayListPhone.toArray(birthdayArrayPhone);
        Arrays.sort(birthdayArrayPhone, new BirthdayComparator());

        for (index = 0; index < birthdayListBackup.size(); index++) {
            detected = false;
            BirthdayBean bean = birthdayArrayBackup[index];
            int contactId = (int)bean.getContactId();
            String bday = bean.getBirthday();
            int eventType = bean.getEventType();
            // Because the loop condition includes !detected, the scan stops at the first matching
            // phone event.
            for (int i = 0; i < birthdayListPhone.size() & !detected; i++) {
                BirthdayBean beanPhone = birthdayArrayPhone[i];
                if (contactId == (int)beanPhone.getContactId()) {
                    String bdayPhone = beanPhone.getBirthday();
                    int eventTypePhone = beanPhone.getEventType();
                    // Dates are compared as plain strings, so a phone event matches only when its
                    // normalized form from getContactIdEvents equals the stored bday text exactly.
                    if (bday.equals(bdayPhone) & eventType == eventTypePhone) {
                        if (eventType == 3 || eventType == 1) {
                            detected = true;
                        } else {
                            String eventLabel = bean.getEventLabel();
                            if (eventLabel == null)
                                eventLabel = "";
                            String eventLabelPhone = beanPhone.getEventLabel();
                            if (eventLabelPhone == null)
                                eventLabelPhone = "";
                            if (eventLabel.equals(eventLabelPhone))
                                detected = true;
                        }
                    }
                }
            }
            if (!detected) {
                ContentResolver cr = getApplicationContext().getContentResolver();
                // The event must be attached to a raw contact, so the first Data row's
                // RAW_CONTACT_ID for this contact is used. For a contact joined from several raw
                // contacts, this is whichever row the query returns first.
                Cursor cur = cr.query(ContactsContract.Data.CONTENT_URI,
                        new String[]{ContactsContract.Data.RAW_CONTACT_ID},
                        ContactsContract.Data.CONTACT_ID + "=" + "'" + contactId + "'" + " ",
                        null,
                        null);

                if (cur.moveToFirst()) {
                    contactId = cur.getInt(0);
                }
                cur.close();
                ContentValues row = new ContentValues();
                row.put(ContactsContract.Contacts.Data.RAW_CONTACT_ID, contactId);
                row.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE);
                row.put(ContactsContract.CommonDataKinds.Event.TYPE, eventType);
                row.put(ContactsContract.CommonDataKinds.Event.START_DATE, bday);
                // Type 0 is the custom event type, which uses LABEL. A null stored label is
                // replaced by the localized celebr string.
                if (eventType == 0) {
                    String eventLabel = bean.getEventLabel();
                    if (eventLabel == null) {
                        eventLabel = getString(R.string.celebr);
                    }
                    row.put(ContactsContract.CommonDataKinds.Event.LABEL, eventLabel);
                }
                getApplicationContext().getContentResolver().insert(ContactsContract.Data.CONTENT_URI, row);
            }
        }
        // Closes the shared adapter opened by the readers; db must not be used after UpdateData
        // returns.
        db.close();
    }

    /**
     * Reads the restored database's distinct-contact rows into beans holding only row id, name and
     * contact id. It also assigns and opens db, which UpdateData relies on for its first update.
     */
    private ArrayList<BirthdayBean> getRestoreContactId() {
        db = DBAdapter.getInstance(getApplicationContext());
        db.open();
        Cursor cursor_db = db.getAllDistinctContactId();
        ArrayList<BirthdayBean> al = new ArrayList<>();

        while (cursor_db.moveToNext()) {
            int columnIndex = cursor_db.getColumnIndex("_id");
            long rowId = cursor_db.getLong(columnIndex);
            BirthdayBean bd = new BirthdayBean();
            bd.setRowId(rowId);
            columnIndex = cursor_db.getColumnIndex("name");
            String name = cursor_db.getString(columnIndex);
            bd.setName(name);
            columnIndex = cursor_db.getColumnIndex("contact_id");
            long contactId = cursor_db.getLong(columnIndex);
            bd.setContactId(contactId);
            al.add(bd);
        }
        cursor_db.close();
        return al;
    }


    /**
     * Reads every distinct event row from the restored database, including date, reminder, type
     * and label. These are the backed-up events that the third pass checks against the phone.
     */
    private ArrayList<BirthdayBean> getRestoreEvents() {
        db = DBAdapter.getInstance(getApplicationContext());
        db.open();
        Cursor cursor_db = db.getAllDistinctEntries();
        ArrayList<BirthdayBean> al = new ArrayList<>();

        while (cursor_db.moveToNext()) {
            int columnIndex = cursor_db.getColumnIndex("_id");
            long rowId = cursor_db.getLong(columnIndex);
            BirthdayBean bd = new BirthdayBean();
            bd.setRowId(rowId);
            columnIndex = cursor_db.getColumnIndex("name");
            String name = cursor_db.getString(columnIndex);
            bd.setName(name);
            columnIndex = cursor_db.getColumnIndex("contact_id");
            long contactId = cursor_db.getLong(columnIndex);
            bd.setContactId(contactId);
            columnIndex = cursor_db.getColumnIndex("bday");
            String bday = cursor_db.getString(columnIndex);
            bd.setBirthday(bday);
            columnIndex = cursor_db.getColumnIndex("reminder");
            int remind = cursor_db.getInt(columnIndex);
            bd.setReminder(remind);
            columnIndex = cursor_db.getColumnIndex("event_type");
            int type = cursor_db.getInt(columnIndex);
            bd.setEventType(type);
            columnIndex = cursor_db.getColumnIndex("event_label");
            String label = cursor_db.getString(columnIndex);
            bd.setEventLabel(label);
            al.add(bd);
        }
        cursor_db.close();
        return al;
    }

    /**
     * Reads the restored database's celebration rows as row id, name and contact id. The second
     * pass remaps or deletes them.
     */
    private ArrayList<BirthdayBean> getCelebrationContacts() {
        db = DBAdapter.getInstance(getApplicationContext());
        db.open();
        Cursor cursor_db = db.getAllHolidaysContacts();
        ArrayList<BirthdayBean> al = new ArrayList<>();

        while (cursor_db.moveToNext()) {
            int columnIndex = cursor_db.getColumnIndex("_id");
            long rowId = cursor_db.getLong(columnIndex);
            BirthdayBean bd = new BirthdayBean();
            bd.setRowId(rowId);
            columnIndex = cursor_db.getColumnIndex("name");
            String name = cursor_db.getString(columnIndex);
            bd.setName(name);
            columnIndex = cursor_db.getColumnIndex("contact_id");
            long contactId = cursor_db.getLong(columnIndex);
            bd.setContactId(contactId);
            al.add(bd);
        }
        cursor_db.close();
        return al;
    }

    /**
     * Reads every Event data row from the Contacts provider, sorted by display name, and
     * normalizes each start date. A row whose date cannot be parsed is logged and left out. A
     * backed-up event equal to it therefore counts as missing and gets inserted again.
     */
    private ArrayList<BirthdayBean> getContactIdEvents() {
        ContentResolver cr = getApplicationContext().getContentResolver();
        Cursor cursor = cr.query(ContactsContract.Data.CONTENT_URI,
                new String[]{ContactsContract.Data.CONTACT_ID,
                        ContactsContract.Data.PHOTO_ID,
                        ContactsContract.Data.DISPLAY_NAME,
                        ContactsContract.CommonDataKinds.Event.START_DATE,
                        ContactsContract.CommonDataKinds.Event.TYPE,
                        ContactsContract.Contacts.Data._ID,
                        ContactsContract.CommonDataKinds.Event.LABEL},
                ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE + "' ",
                null,
                ContactsContract.Data.DISPLAY_NAME);

        ArrayList<BirthdayBean> al = new ArrayList<>();
        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                BirthdayBean bd = new BirthdayBean();
                bd.setContactId(cursor.getInt(cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID)));
                bd.setName(cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME)));
                String date = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Event.START_DATE));
                Integer type = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Event.TYPE));
                bd.setEventType(type);
                // Labels are kept only for types other than anniversary and birthday, matching how
                // UpdateData compares them.
                if (type == 3 || type == 1) {
                    bd.setEventLabel(null);
                } else {
                    bd.setEventLabel(cursor.getString((cursor.getColumnIndex(ContactsContract.CommonDataKinds.Event.LABEL))));
                }

                try {
                    String SQLDate;
                    // A date containing a dot is either numeric dd.MM.yyyy or a Russian text date
                    // with an abbreviated month name. The Cyrillic-vowel check below picks the
                    // text form.
                    if (date.contains(".")) {
                        int success = 1;
                        String v;
                        if ((date.contains("я")) | (date.contains("е")) | (date.contains("и")) | (date.contains("а")) | (date.contains("о"))) {//русский язык
                            // Example: "5 янв. 2018" splits into "5", "янв." and "2018". The first
                            // three letters "янв" match index 0, so dd_mm becomes ".01." and the
                            // date becomes "5.01.2018".
                            v = date.split(" ")[1];
                            v = v.substring(0, 3);
                            String[] ru = {"янв", "фев", "мар", "апр", "мая", "июн",  "июл", "авг", "сен", "окт", "ноя", "дек"};
                            boolean b = false;
                            String dd_mm = ".";
                            for (int i = 0; (!b) & (i < 12); i++) {
                                if (ru[i].equals(v)) {
                                    b = true;
                                    // Indexes 0 to 8 are months 1 to 9 and get a leading zero.
                                    // Index 9 gives "10".
                                    if (i < 9) {
                                        dd_mm += "0" + (i+1) + ".";
                                    } else {
                                        dd_mm += (i+1) + ".";
                                    }
                                }
                            }
                            if (b) {
                                success = 1;
                                v = date.split(" ")[0];
                                date = v + dd_mm + date.split(" ")[2];
                            } else {
                                // For an unrecognized month abbreviation, the original text is
                                // parsed with the Russian "dd MMM yyyy" pattern instead. If that
                                // also fails, the ParseException drops the row.
                                success = 0;
                            }
                        }
                        DateFormat formatter;
                        // Only these parsers read Russian; the default locale stays as it is.
                        Locale ru = new Locale("ru");
                        if (success == 0) {
                            formatter = new SimpleDateFormat("dd MMM yyyy", ru);
                        } else {
                            // Example: "10.01.2018" parses to 10 January 2018 and is written as
                            // "2018-01-10".
                            formatter = new SimpleDateFormat("dd.MM.yyyy", ru);//formatter 10.01.2018
                        }
                        Date parsedDate = formatter.parse(date);
                        // The output formatter uses Locale.US, so the stored digits stay ASCII
                        // whatever the default locale is.
                        SQLDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(parsedDate);

                    } else {
                        // Dates without a dot are parsed and formatted through DateUtility.
                        Date parsedDate = DateUtility.parseDate(date);
                        SQLDate = DateUtility.getStandardDate(parsedDate);
                    }
                    bd.setBirthday(SQLDate);
                    al.add(bd);
                } catch (ParseException e) {
                    Log.e("Birthdays", "An error occured while parsing the birthdate.", e);
                }
            }
        }
        cursor.close();
        return al;
    }

}
