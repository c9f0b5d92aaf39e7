/*
 * Lists memory-day entries (event type 9) from DBAdapter, filtered by Constants.search_name and
 * sorted with BirthdayComparator, in a ListFragment backed by BirthdayArrayAdapter. Adding runs
 * through several steps: an "action" argument of 10 opens a name dialog, showEditDialog starts
 * EditBirthdayDialog with request code 0, and onActivityResult stores its result with addNewAppId.
 * A tap opens the entry in ChildActivity, and a long press offers edit or delete. A delete removes
 * the contacts-provider event, the stored image or both, then the database row. loadData rebuilds
 * the list on activity creation, on resume and after each delete, and the `state` field keeps the
 * scroll position across those reloads.
 */
package my.cylavik;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcelable;
import android.provider.ContactsContract;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.ListFragment;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import my.cylavik.database.Preferences;
import my.cylavik.service.BirthdayBroadcastReceiver;
import my.cylavik.util.BirthdayComparator;
import my.cylavik.util.PermissionUtils;
import my.cylavik.view.adapter.BirthdayArrayAdapter;

public class MemoryDaysReminder extends ListFragment {
    int search;
    /**
     * Scroll position of the list, saved in onPause and before a delete's reload, and restored by
     * loadData after each new adapter is set.
     */
    Parcelable state;
    /**
     * Assigned in loadData from getListView after each adapter is set; onPause reads it to save
     * the scroll state.
     */
    ListView listView;
    /**
     * Reused by loadData on every reload; the other database methods take their own local instance
     * from DBAdapter.getInstance.
     */
    private DBAdapter db = null;
    /**
     * Tag that loadData puts on its Message and checks right away before building the adapter.
     */
    private static final int MESSAGE_DATA_LOAD = 11;
    /**
     * Chooses what a tap does in onListItemClick: 0 opens the entry in ChildActivity, any other
     * value toggles the row's checkbox instead.
     */
    private int currentMode = 0;

    /**
     * Reloads the list through updateResultsInUi when run.
     */
    final Runnable mUpdateResults = new Runnable() {
        public void run() {
            updateResultsInUi();
        }
    };

    /**
     * Only "position" is set here. onCreateView also reads "action", "search" and "name" from the
     * same arguments, with defaults 0, 0 and "".
     */
    public static MemoryDaysReminder newInstance(int num) {
        MemoryDaysReminder f = new MemoryDaysReminder();
        // Supply num input as an argument.
        Bundle args = new Bundle();
        // Read back by getPosition, which falls back to 0 when the argument is missing.
        args.putInt("position", num);
        f.setArguments(args);
        return f;
    }

    int getPosition() {
        return getArguments().getInt("position", 0);
    }

    /**
     * Create the list layout and, for the add action, show a dialog asking for a name.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment manager attaches the returned view
        // itself.
        View v = inflater.inflate(R.layout.bdlist, container, false);
        int action = getArguments().getInt("action", 0);
        search = getArguments().getInt("search", 0);
        // A missing "name" argument (newInstance) reads as the empty string, which means no filter
        // and shows the add-data hint.
        Constants.search_name = getArguments().getString("name", "");
        // Action 10 means "add a new entry"; the same code is carried into EditBirthdayDialog and
        // comes back in onActivityResult, where it triggers the insert.
        if (action == 10) {
            //AlertDialog Builder
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

            //alert title
            alertDialogBuilder.setTitle(R.string.addName);

            // setup a dialog window and add a text input edit line
            final EditText input = new EditText(getActivity());
            input.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            input.setHint(R.string.cName);
            alertDialogBuilder.setView(input);

            // set positive button event for save.
            alertDialogBuilder.setPositiveButton(R.string.yes,
                    new DialogInterface.OnClickListener() {
                        // Only names of two or more characters go on to the edit dialog: "Al"
                        // proceeds, while "A" or an empty field only shows the no_name toast.
                        public void onClick(DialogInterface dialog, int id) {
                            String contactName = input.getText().toString();
                            if (contactName.length() > 1) {
                                Bundle bundle = new Bundle();
                                bundle.putInt("action", 10);
                                bundle.putString("cName", contactName);
                                // A null birthday, row id "-1" and event id -1 mark a new entry;
                                // evtype 9 is the type this list loads.
                                bundle.putString("birthday", null);
                                bundle.putBoolean("reminder", true);
                                // Must be numeric text, because showEditDialog turns it into a
                                // long with Long.parseLong.
                                bundle.putString("rowId", "-1");
                                bundle.putInt("evtype", 9);
                                bundle.putInt("evid", -1);

                                showEditDialog(bundle);
                            } else {
                                Toast toast = Toast.makeText(getActivity(), R.string.no_name, Toast.LENGTH_SHORT);
                                toast.show();
                            }
                        }
                    });

            // set negative button event for close dialog box.
            alertDialogBuilder.setNegativeButton(R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

            //show dialog
            alertDialogBuilder.show();
        }
        // The add_data hint is set only when no search filter is active; during a search the
        // layout's own empty text stays.
        TextView emptyView = (TextView) v.findViewById(android.R.id.empty);
        if (Constants.search_name.length() == 0) {
            emptyView.setText(getString(R.string.add_data));
        }

        return v;

    }

    /**
     * Restart the Birthday Broadcast Receiver if the service is activated
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // With the service option off, the receiver is not restarted, but the list is still
        // loaded.
        if (Preferences.getInstance(getActivity()).getActivateService()) {
            BirthdayBroadcastReceiver.restart(getActivity());// Restart Birthday Broadcast Receiver
        }
        loadData(); // load event data from the database
    }

    /**
     * If Activity resumed execute loadData() method
     */
    @Override
    public void onResume() {
        super.onResume();
        // Reloading here shows entries added or edited in other activities once this fragment
        // returns to the front.
        loadData();
    }

    /**
     * On Pause event save ListView Instance state
     */
    @Override
    public void onPause() {
        // Saved so the loadData call in onResume can restore the same scroll position.
        state = listView.onSaveInstanceState();
        super.onPause();
    }

    /**
     * receive data and pass them to the database
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 0 matches the startActivityForResult call in showEditDialog; a cancelled
        // dialog adds nothing.
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            int myAction = data.getIntExtra("action", -1);
            String myLoadDate = data.getStringExtra("birthday");
            // The reminder flag becomes 1 or 0, and a missing extra counts as on (1).
            int myLoadReminder = data.getBooleanExtra("reminder", true) ? 1 : 0;
            boolean myRepeat = data.getBooleanExtra("once", false);
            int eventType = data.getIntExtra("evtype", 9);
            String event_label = data.getStringExtra("evlabel");
            String myload_cName = data.getStringExtra("cName");

            if (myAction == 10) {
                // A true "once" flag overrides the reminder value with 2, so reminder on and once
                // off stores 1, reminder off stores 0, and once on stores 2 either way.
                addNewAppId(myload_cName, myLoadDate, (myRepeat) ? 2 : myLoadReminder, eventType, event_label);
                Toast toast = Toast.makeText(getActivity(), R.string.backup_success, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }

        }
    }

    /**
     * Add a new app_id in the database app_contacts.
     */
    protected void addNewAppId(String cName, String myLoadDate, int myLoadReminder, int eventType,
                               String eventLabel) {
        // Opens and closes its own database handle around the two calls; the row id from
        // insertEntry is narrowed to int and passed to updateNewAppId.
        DBAdapter db = DBAdapter.getInstance(getActivity());
        db.open();
        long new_id = db.insertEntry(cName, 0, 0, myLoadDate, myLoadReminder, eventType, -1, eventLabel, "birthdays");
        db.updateNewAppId((int) new_id);
        db.close();
    }

    /**
     * On click item show the event in the ChildActivity, or toggle the selection of the item
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The row ids come from hidden TextViews in the list item; Integer.valueOf needs their
        // text to be a plain number, or it throws NumberFormatException.
        TextView rowId = (TextView) v.findViewById(R.id.rowId);
        TextView contact_id = (TextView) v.findViewById(R.id.contactId);
        TextView app_id = (TextView) v.findViewById(R.id.appId);
        TextView txtName = (TextView) v.findViewById(R.id.txtName);
        CheckBox chkReminder = (CheckBox) v.findViewById(R.id.chkReminder);
        if (currentMode == 0) {

            Intent intent = new Intent(getActivity(), ChildActivity.class);

            intent.putExtra("action", "view");

            // The cast assumes the TextView holds a String, which holds when the adapter sets the
            // text from a String.
            intent.putExtra("_id", Integer.valueOf((String) rowId.getText())); // rowId
            intent.putExtra("contact_id", Integer.valueOf((String) contact_id.getText())); // contactId
            intent.putExtra("app_id", Integer.valueOf((String) app_id.getText())); // appId
            intent.putExtra("name", String.valueOf(txtName.getText())); // name
            // The event type is always 9 here, matching the type loadData asks the database for.
            intent.putExtra("event_type", 9); // event_type
            intent.putExtra("selectItem", 3); // switch

            startActivity(intent);
        } else { // select a contact
            // Selection mode: the checkbox is flipped and the sync icon is shown only while it is
            // checked.
            chkReminder.toggle();
            ImageView icon = (ImageView) v.findViewById(R.id.syncIcon);
            if (chkReminder.isChecked()) {
                icon.setVisibility(View.VISIBLE);
            } else {
                icon.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Call loadData()
     */
    private void updateResultsInUi() {

        loadData(); // reload list data
    }

    /**
     * load and set contact data
     */
    private void loadData() {
        // 1 when READ_CONTACTS is not granted, else 0; passed to the query so the database can
        // leave out contact-backed rows.
        int noPermission = !PermissionUtils.hasPermission(getActivity(), android.Manifest.permission.READ_CONTACTS) ? 1 : 0;

        db = DBAdapter.getInstance(getActivity());
        db.open();
        // get memory days
        Cursor result = db.getAllEntriesForView(9, 0, noPermission);
        ArrayList<BirthdayBean> data = new ArrayList<BirthdayBean>();
        while (result.moveToNext()) {
            BirthdayBean bean = new BirthdayBean();
            bean.setRowId(result.getLong(result.getColumnIndex("_id")));
            bean.setName(result.getString(result.getColumnIndex("name")));
            bean.setContactId(result.getLong(result.getColumnIndex("contact_id")));
            bean.setAppId(result.getLong(result.getColumnIndex("app_id")));
            bean.setAppImg(result.getString(result.getColumnIndex("app_img")));
            bean.setBirthday(result.getString(result.getColumnIndex("bday")));
            bean.setReminder(result.getInt(result.getColumnIndex("reminder")));
            bean.setEventType(result.getInt(result.getColumnIndex("event_type")));
            bean.setEventLabel(result.getString(result.getColumnIndex("event_label")));

            data.add(bean);
        }
        result.close();
        // filter according to the search word
        ArrayList<BirthdayBean> sortlist = new ArrayList<BirthdayBean>();
        for (BirthdayBean bbean : data) {
            // The name is lower-cased before the test, while the search text is used as stored; an
            // empty search keeps every entry, and "nn" matches "Anna".
            if (bbean.getName().toLowerCase().contains(Constants.search_name) || Constants.search_name.length() == 0) {
                sortlist.add(bbean);
            }
        }
        // Sized to the filtered list so that toArray fills this exact array.
        BirthdayBean beans[] = new BirthdayBean[sortlist.size()];
        // beans is sized to the filtered list, so toArray fills and returns that same array, and
        // sorting it orders beans itself. This sorted array is what the adapter shows.
        Arrays.sort(sortlist.toArray(beans), new BirthdayComparator());

        // The Message only carries the sorted array to the adapter code right below; it is not
        // sent to a handler.
        final Message message = Message.obtain();
        message.arg1 = MESSAGE_DATA_LOAD;
        message.obj = beans;

        // Closed before the adapter is built, since the beans already hold every value the rows
        // need.
        db.close();

        if (message.arg1 == MESSAGE_DATA_LOAD) {
            // A fresh adapter replaces the old one on every reload, so the scroll state has to be
            // restored afterwards.
            BirthdayArrayAdapter contactAdapter = new BirthdayArrayAdapter(
                    getActivity(), R.layout.view_list_item,
                    (BirthdayBean[]) message.obj, 3);
            setListAdapter(contactAdapter);
            // Kept in the field so that onPause and the delete handler can save its state.
            listView = getListView();
            // restore index and top position
            if (state != null) {
                listView.onRestoreInstanceState(state);
            }
            // Attached again on every reload. Returning true consumes the long press, so no item
            // click follows it.
            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

                public boolean onItemLongClick(AdapterView<?> parent,
                                               View v, int position, long id) {
                    final TextView rowId = (TextView) v.findViewById(R.id.rowId);
                    final TextView contact_id = (TextView) v.findViewById(R.id.contactId);
                    final TextView app_id = (TextView) v.findViewById(R.id.appId);
                    final TextView evTypeId = (TextView) v.findViewById(R.id.evTypeId);
                    final TextView txtName = (TextView) v.findViewById(R.id.txtName);
                    final TextView age = (TextView) v.findViewById(R.id.age);
                    final TextView evType = (TextView) v.findViewById(R.id.evType);
                    Calendar date = Calendar.getInstance();
                    DateFormat formatter = DateFormat.getDateInstance(DateFormat.SHORT, v.getResources()
                            .getConfiguration().locale);
                    String currentDate = formatter.format(date.getTime());
                    // define ArrayList with context menu
                    ArrayList<String> menuItems = new ArrayList<String>();
                    // The order of these items sets the `which` index in the handler below: 0 is
                    // edit, 1 is delete.
                    menuItems.add(getString(R.string.contextMenu_edit));
                    menuItems.add(getString(R.string.contextMenu_delete));

                    // define ArrayAdapter and set in the AlertDialog
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                            getActivity(), android.R.layout.select_dialog_item, menuItems);

                    // define a new AlertDialog with ListItems #deleteContact
                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            getActivity());
                    builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0: // edit
                                    Intent intent = new Intent(getActivity(), ChildActivity.class);

                                    intent.putExtra("action", "edit");

                                    // Same extras as the tap in onListItemClick, except that
                                    // "action" is "edit" instead of "view".
                                    intent.putExtra("_id", Integer.valueOf((String) rowId.getText())); // rowId
                                    intent.putExtra("contact_id", Integer.valueOf((String) contact_id.getText())); // contactId
                                    intent.putExtra("app_id", Integer.valueOf((String) app_id.getText())); // app_id
                                    intent.putExtra("name", String.valueOf(txtName.getText())); // name
                                    intent.putExtra("event_type", 9); // event_type
                                    intent.putExtra("selectItem", 3); // switch
                                    startActivity(intent);
                                    break;
                                case 1: // delete
                                    AlertDialog.Builder deleteDialog = new AlertDialog.Builder(
                                            getActivity());
                                    // Not cancelable, so the user must pick yes or cancel; only
                                    // yes deletes anything.
                                    deleteDialog
                                            .setMessage(R.string.del_event)
                                            .setCancelable(false)
                                            .setPositiveButton(R.string.yes,
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(
                                                                DialogInterface dialog,
                                                                int id) {
                                                            // Uses the ids read from the long-pressed row when
                                                            // the menu opened.
                                                            deleteContact(
                                                                    Integer.valueOf((String) rowId.getText()),
                                                                    Integer.valueOf((String) contact_id.getText()),
                                                                    Integer.valueOf((String) app_id.getText()));
                                                            // Saved before the reload so that loadData can put
                                                            // the list back at the same position without the
                                                            // deleted row.
                                                            state = listView.onSaveInstanceState(); // save actual ListView state
                                                            loadData();// reload ListView

                                                        }
                                                    })
                                            .setNegativeButton(R.string.cancel,
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(
                                                                DialogInterface dialog,
                                                                int id) {
                                                        }

                                                    });
                                    AlertDialog alert2 = deleteDialog.create();
                                    alert2.setTitle(R.string.del_event_title); // set title
                                    alert2.show();
                                    break;
                            }
                        }
                    });

                    // creates and displays the AlertDialog
                    AlertDialog alert = builder.create();
                    alert.show();
                    return true;
                }
            });
        }
    }

    /**
     * Delete the event from the contact App or the database app_contacts.
     */
    protected void deleteContact(int rowId, int contact_id, Integer app_id) {
        // If the contacts lookup finds nothing, rawId falls back to contact_id, and _id and
        // eventType stay -1.
        int rawId = 0;
        int _id = -1;
        int eventType = -1;
        String bday = null;
        DBAdapter db = DBAdapter.getInstance(getActivity());
        db.open();
        // An app_id of 0 marks an event stored in the device contacts, so it must also be removed
        // through the ContentResolver.
        if (app_id == 0) { // if app_id == 0 -> contact
            // delete in contact
            Cursor result = db.getEvTypeEvIdBDays(rowId);
            // Only the last matching row's values are kept. If there is no row, _id stays -1 and
            // eventType stays -1, and the null bday later becomes the text "null" in the LIKE
            // argument.
            while (result.moveToNext()) {
                eventType = result.getInt(0); // get eventType
                _id = result.getInt(1); // get _id
                bday = result.getString(2); // get value matched against the event date column
            }
            result.close();

            // get raw_contact_id
            Cursor cursor = getActivity().getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                    new String[]{ContactsContract.Data.RAW_CONTACT_ID}, ContactsContract.Data.CONTACT_ID + "='" + contact_id + "' " + ""
                    , null, null);

            // The first matching data row gives the raw contact id; with no match, contact_id
            // itself is used.
            if (cursor.moveToFirst()) {
                rawId = cursor.getInt(0);
            } else {
                rawId = contact_id;
            }
            cursor.close();

            ContentValues values = new ContentValues();
            values.put(ContactsContract.Data.RAW_CONTACT_ID, rawId);
            values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE);

            String delete = null;
            String[] deleteArgs = null;
            // With no stored data-row id, the event is matched by contact id, event type and a
            // LIKE on the start date; otherwise it is deleted by its Data._ID alone.
            if (_id == -1) {
                //noinspection SpellCheckingInspection
                delete = ContactsContract.Data.CONTACT_ID + "='" + contact_id + "' " + " AND "
                        + ContactsContract.CommonDataKinds.Event.TYPE + " = " + eventType + " AND "
                        + ContactsContract.CommonDataKinds.Event.START_DATE + " like ?";
                deleteArgs = new String[]{String.valueOf(bday)};
            } else {
                delete = ContactsContract.Data._ID + " = " + _id;
            }

            // The ContentResolver deletes matching rows from the Data table with the selection
            // built above.
            getActivity().getContentResolver().delete(ContactsContract.Data.CONTENT_URI, delete, deleteArgs);
        }

        // Only app-created entries (app_id above 0) have a stored image to delete.
        if (app_id > 0) { // delete image
            db.delImgAppContact(app_id);// call the method
            // delImgAppContact
        }

        // The app's own row is deleted in every case, whichever branches ran above.
        db.deleteEntry(rowId, 3);// delete in the
        // database
        // app_contacts

        db.close();

    }

    /**
     * Show Edit dialog when add button click
     */
    private void showEditDialog(Bundle bundle) {
        int myAction = bundle.getInt("action");
        String myLoadName = bundle.getString("cName");
        String myLoadDate = bundle.getString("birthday");
        // A missing "evlabel" key reads as null, as it does for the add bundle built in
        // onCreateView.
        boolean myLoadReminder = bundle.getBoolean("reminder");
        String myLoadRowId = bundle.getString("rowId");
        int eventType = bundle.getInt("evtype");
        String event_label = bundle.getString("evlabel");
        int event_id = bundle.getInt("evid");
        // pass the data to the class EditBirthdayDialog.java
        Intent intent = new Intent(getActivity(), EditBirthdayDialog.class);
        intent.putExtra("action", myAction);
        intent.putExtra("cName", myLoadName);
        intent.putExtra("birthday", myLoadDate);
        intent.putExtra("reminder", myLoadReminder);
        // The string row id is sent as a long, so "-1" becomes -1L; non-numeric text throws
        // NumberFormatException here.
        intent.putExtra("rowId", Long.parseLong(myLoadRowId));
        intent.putExtra("evtype", eventType);
        intent.putExtra("evlabel", event_label);
        // The result returns to onActivityResult with request code 0, which performs the insert
        // for action 10.
        intent.putExtra("evid", event_id);

        // request code is passed to onActivityResult
        startActivityForResult(intent, 0);
    }

}
