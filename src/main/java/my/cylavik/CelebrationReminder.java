/*
 * Shows the holidays of table mycelebrations as a list, filtered by the search text in
 * Constants.search_name and sorted. Tapping a row opens that holiday's contacts in ChildActivity,
 * and a long press offers edit or delete. Creating and editing go through EditBirthdayDialog,
 * started for result; onActivityResult writes the answer through DBAdapter and calls loadData to
 * rebuild the list. Each database use opens the shared DBAdapter, works and closes it again. The
 * scroll position is kept in state across pauses and reloads.
 */
package my.cylavik;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.ListFragment;

import java.util.ArrayList;
import java.util.Arrays;

import my.cylavik.database.Preferences;
import my.cylavik.service.BirthdayBroadcastReceiver;
import my.cylavik.util.BirthdayComparator;
import my.cylavik.view.adapter.BirthdayArrayAdapter;

/**
 * The holidays: list and search (action 0), add (action 2), edit and delete; tapping a holiday
 * opens the list of its contacts.
 */
public class CelebrationReminder extends ListFragment {

    /** Event type of a holiday */
    private static final int HOLIDAY = 4;
    /** Table argument of updateEntryFromEdit for the holidays (their name is the label) */
    private static final int TABLE_HOLIDAYS = 1;

    /**
     * Saved in onPause and before the reload that follows a delete; loadData restores it after it
     * sets a new adapter, which would otherwise put the list back at the top.
     */
    Parcelable state;
    /**
     * Set only by loadData; onPause reads it, so loadData must have run first (it does in
     * onActivityCreated).
     */
    ListView listView;
    private DBAdapter db = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.bdlist, container, false);
        // The fragment needs arguments, because getArguments() returning null would throw here; a
        // missing action means 0, the plain list.
        int action = getArguments().getInt("action", 0);
        Constants.search_name = getArguments().getString("name");
        // Null becomes "" because loadData treats an empty search text as no filter.
        if (Constants.search_name == null) Constants.search_name = "";

        // Action 2 asks for a new holiday right away
        if (action == BirthdayActivity.CREATE_HOLIDAY && savedInstanceState == null) {
            // Runs only on the first creation, so the dialog is not opened again after the
            // fragment is recreated; row id -1 and a null date mean there is nothing to edit yet.
            showEditDialog(BirthdayActivity.CREATE_HOLIDAY, null, true, -1, null);
        }
        TextView emptyView = (TextView) v.findViewById(android.R.id.empty);
        // The add hint replaces the layout's empty text only when nothing is searched.
        if (Constants.search_name.length() == 0) {
            emptyView.setText(getString(R.string.add_data));
        }
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Re-arms the reminder receiver each time the list is created, only while the preference
        // that enables the service is on.
        if (Preferences.getInstance(getActivity()).getActivateService()) {
            BirthdayBroadcastReceiver.restart(getActivity());
        }
        loadData();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list is reloaded on every resume, so changes made on other screens show on return.
        loadData();
    }

    @Override
    public void onPause() {
        // Saved before the pause so that the reload in onResume can restore the scroll position.
        state = listView.onSaveInstanceState();
        super.onPause();
    }

    /**
     * Saves the date, reminder and name that EditBirthdayDialog returns: a new holiday for
     * CREATE_HOLIDAY, the changed one for EDIT_HOLIDAY. The holiday's name is the dialog's label.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled dialog or an answer without data writes nothing.
        if (resultCode != Activity.RESULT_OK || data == null) return;
        String bday = data.getStringExtra("birthday");
        // A missing reminder extra counts as on; the holiday stores 1 or 0.
        int reminder = data.getBooleanExtra("reminder", true) ? 1 : 0;
        String label = data.getStringExtra("evlabel");
        // -1 when absent; the edit branch needs rowId >= 0, so an edit without a row id is
        // dropped.
        long rowId = data.getLongExtra("rowId", -1);

        db = DBAdapter.getInstance(getActivity());
        db.open();
        if (requestCode == BirthdayActivity.CREATE_HOLIDAY) {
            // With table mycelebrations, insertEntry writes only name, bday, reminder, event_type
            // and event_label, so the 0, 0 and -1 passed here are not stored; the label also
            // serves as the name.
            db.insertEntry(label, 0, 0, bday, reminder, HOLIDAY, -1, label, "mycelebrations");
            Toast toast = Toast.makeText(getActivity(), R.string.backup_success, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        } else if (requestCode == BirthdayActivity.EDIT_HOLIDAY && rowId >= 0) {
            // Table argument 1 makes updateEntryFromEdit copy the label into name as well, keeping
            // the two equal.
            db.updateEntryFromEdit(rowId, bday, reminder, HOLIDAY, label, TABLE_HOLIDAYS);
        }
        db.close();
        // The connection was just closed; loadData opens it again.
        loadData();
    }

    /**
     * Opens a holiday's contacts.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        BirthdayBean holiday = (BirthdayBean) l.getItemAtPosition(position);
        Intent intent = new Intent(getActivity(), ChildActivity.class);
        intent.putExtra("selectItem", 0);
        // The row id is narrowed to int for the extra, which ChildActivity reads back with
        // intExtra. With selectItem 0, ChildActivity shows the contacts of holiday id_holiday,
        // e.g. row 7 gives id_holiday 7.
        intent.putExtra("id_holiday", (int) holiday.getRowId());
        intent.putExtra("name", holiday.getName());
        startActivity(intent);
    }

    /**
     * Opens EditBirthdayDialog without the year. The holiday's name goes in its label field,
     * which the dialog shows for event type 0.
     */
    private void showEditDialog(int action, String bday, boolean reminder, long rowId, String name) {
        Intent intent = new Intent(getActivity(), EditBirthdayDialog.class);
        intent.putExtra("action", action);
        intent.putExtra("cName", name);
        intent.putExtra("birthday", bday);
        intent.putExtra("reminder", reminder);
        intent.putExtra("rowId", rowId);
        intent.putExtra("evtype", 0);
        intent.putExtra("evlabel", name);
        intent.putExtra("evid", -1);
        // The action doubles as request code, so onActivityResult tells a create from an edit by
        // requestCode.
        startActivityForResult(intent, action);
    }

    /**
     * Deletes a holiday and its list of contacts.
     */
    protected void deleteHoliday(long rowId) {
        DBAdapter db = DBAdapter.getInstance(getActivity());
        db.open();
        // Mode 4 deletes the holiday's rows in mycelebrationcontacts first, then the holiday row
        // itself.
        db.deleteEntry(rowId, 4);
        db.close();
    }

    private void loadData() {
        db = DBAdapter.getInstance(getActivity());
        db.open();
        // The query already orders the rows by next date; the array sort below then orders them
        // again with BirthdayComparator.
        Cursor result = db.getAllHolidaysForView();
        ArrayList<BirthdayBean> data = new ArrayList<BirthdayBean>();
        while (result.moveToNext()) {
            BirthdayBean bean = new BirthdayBean();
            bean.setRowId(result.getLong(result.getColumnIndex("_id")));
            bean.setName(result.getString(result.getColumnIndex("name")));
            bean.setBirthday(result.getString(result.getColumnIndex("bday")));
            bean.setReminder(result.getInt(result.getColumnIndex("reminder")));
            // Every row is marked as a holiday, whatever its event_type column holds.
            bean.setEventType(HOLIDAY);
            bean.setEventLabel(result.getString(result.getColumnIndex("event_label")));
            // nums is the count of contacts linked to this holiday.
            bean.setNums(result.getInt(result.getColumnIndex("nums")));
            data.add(bean);
        }
        result.close();
        db.close();

        // filter according to the search word
        ArrayList<BirthdayBean> sortlist = new ArrayList<BirthdayBean>();
        for (BirthdayBean bean : data) {
            // An empty search keeps every row; otherwise the lowercased name must contain the
            // search text, e.g. "new" matches "New Year".
            if (Constants.search_name.length() == 0 || bean.getName().toLowerCase().contains(Constants.search_name)) {
                sortlist.add(bean);
            }
        }
        BirthdayBean[] holidays = sortlist.toArray(new BirthdayBean[sortlist.size()]);
        Arrays.sort(holidays, new BirthdayComparator());

        setListAdapter(new BirthdayArrayAdapter(getActivity(), R.layout.view_list_item, holidays, 3));
        listView = getListView();
        if (state != null) {
            listView.onRestoreInstanceState(state);
        }
        // The listener is set again on each reload; its handler uses the row found at the pressed
        // position.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
                final BirthdayBean holiday = (BirthdayBean) parent.getItemAtPosition(position);

                ArrayList<String> menuItems = new ArrayList<String>();
                menuItems.add(getString(R.string.contextMenu_edit));
                menuItems.add(getString(R.string.contextMenu_delete));
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                        getActivity(), android.R.layout.select_dialog_item, menuItems);

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the index in menuItems, so the cases must follow the order in
                        // which edit and delete were added.
                        switch (which) {
                            case 0: // edit
                                // Any reminder above 0 opens the dialog with the reminder on.
                                showEditDialog(BirthdayActivity.EDIT_HOLIDAY, holiday.getBirthday(),
                                        holiday.isReminder() > 0, holiday.getRowId(), holiday.getName());
                                break;
                            case 1: // delete
                                AlertDialog.Builder deleteDialog = new AlertDialog.Builder(getActivity());
                                // Not cancelable, so only Yes or Cancel closes it.
                                deleteDialog.setMessage(R.string.del_event)
                                        .setCancelable(false)
                                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                deleteHoliday(holiday.getRowId());
                                                // The scroll position is saved before the reload, so
                                                // the list stays near its place after the row
                                                // disappears.
                                                state = listView.onSaveInstanceState();
                                                loadData();
                                            }
                                        })
                                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                            }
                                        });
                                AlertDialog alert2 = deleteDialog.create();
                                alert2.setTitle(R.string.del_event_title);
                                alert2.show();
                                break;
                        }
                    }
                });
                builder.create().show();
                // Returning true consumes the long press, so onListItemClick does not also fire.
                return true;
            }
        });
    }
}
