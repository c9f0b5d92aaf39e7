/*
 * Lists contacts that can still be added to one holiday, identified by the "id_holiday" argument.
 * Contacts come from Database.getAllContacts(0) and are filtered by the shared
 * Constants.search_name. Any contact whose name already appears among that holiday's members in
 * DBAdapter is dropped. Confirming a tap inserts the contact into the holiday and rebuilds the
 * list, so the added contact disappears from it. Scroll state is saved in onPause and before each
 * rebuild, and restored afterwards.
 */
package my.cylavik;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import my.cylavik.database.Database;
import my.cylavik.database.Preferences;
import my.cylavik.service.BirthdayBroadcastReceiver;
import my.cylavik.util.BirthdayComparator;
import my.cylavik.view.adapter.BirthContactAdapter;
import my.cylavik.view.adapter.CategoryAdapter;
import my.cylavik.view.adapter.MultiListAdapter;
import my.cylavik.view.comparator.BirthContactNameComparator;
import my.cylavik.view.helper.BirthContact;
import my.cylavik.view.helper.BirthContactHelper;

public class UnknownCelebrationList extends ListFragment {

    private Database db;
    Parcelable state;
    int id_holiday;
    private DBAdapter DB_MY = null;
    ListView listView;

    public static UnknownCelebrationList newInstance(int num) {
        UnknownCelebrationList f = new UnknownCelebrationList();
        Bundle args = new Bundle();
        args.putInt("position", num);
        f.setArguments(args);
        return f;
    }

    int getPosition() {
        return getArguments().getInt("position", 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bdlist, container, false);
        // getInt returns 0 when the argument is absent.
        id_holiday = getArguments().getInt("id_holiday");
        Constants.search_name = getArguments().getString("name");
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getListView().setFastScrollEnabled(true);
        db = new Database(getActivity().getContentResolver());
        Preferences prefs = Preferences.getInstance(getActivity());
        if (prefs.getActivateService()) {
            BirthdayBroadcastReceiver.restart(getActivity());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (Constants.search_name == null) {
            Constants.search_name = "";
        }
        updateView();
    }

    @Override
    public void onPause() {
        state = listView.onSaveInstanceState();
        super.onPause();
    }

    private void updateView() {
        MultiListAdapter adapter = new MultiListAdapter();
        List<ListAdapter> list = adapter.getListAdapters();

        List<BirthContact> birthContacts;
        // Contacts pass through two stages: birthContactSorted holds the search matches, and
        // days4Birthday holds those matches minus existing members.
        birthContacts = BirthContactHelper.createBirthContactList(db.getAllContacts(0));

        SortedSet<BirthContact> birthContactSorted = new TreeSet<BirthContact>(new BirthContactNameComparator());
        SortedSet<BirthContact> days4Birthday = new TreeSet<BirthContact>(new BirthContactNameComparator());

        for (BirthContact birthContact : birthContacts) {
            if (Constants.search_name.length() == 0) {
                birthContactSorted.add(birthContact);
            } else {
                try {
                    if (birthContact.toString().toLowerCase().contains(Constants.search_name)) {
                        birthContactSorted.add(birthContact);
                    }
                } catch (NullPointerException ex) {
                    birthContactSorted.add(birthContact);
                }
            }
        }
        DB_MY = DBAdapter.getInstance(getActivity());
        DB_MY.open();
        // The database stays open while the cursor is read, and is closed only after the members
        // are copied and sorted.
        Cursor birthHolidayCursor = DB_MY.getAllHolidayForView(id_holiday);

        ArrayList<BirthdayBean> birthEvents = new ArrayList<BirthdayBean>();

        while (birthHolidayCursor.moveToNext()) {
            BirthdayBean beanEvent = new BirthdayBean();
            beanEvent.setRowId(birthHolidayCursor.getLong(birthHolidayCursor.getColumnIndex("_id")));
            beanEvent.setName(birthHolidayCursor.getString(birthHolidayCursor.getColumnIndex("name")));
            beanEvent.setContactId(birthHolidayCursor.getLong(birthHolidayCursor.getColumnIndex("contact_id")));
            // Only names are used below; the reminder value is set but not checked here.
            beanEvent.setReminder(1);
            birthEvents.add(beanEvent);
        }
        birthHolidayCursor.close();

        BirthdayBean[] eventData = new BirthdayBean[birthEvents.size()];
        eventData = birthEvents.toArray(eventData);
        // The sort does not change which names match, since every member is compared.
        Arrays.sort(eventData,new BirthdayComparator());

        DB_MY.close();
        String contactName, memberName;
        boolean spot;

        // Keep only contacts that are not yet part of this holiday
        for (BirthContact someBirthContactSorted : birthContactSorted) {
            spot = false;
            contactName = someBirthContactSorted.getContact().getName();
            // Membership is decided by name, not by id: a member named "Anna" hides every contact
            // named "Anna". A contact with a null name never matches, so it is always listed.
            for (int m = 0; m < birthEvents.size(); m++) {
                memberName = eventData[m].getName();
                if (contactName != null & memberName != null && contactName.equals(memberName)) {
                    spot = true;
                }
            }
            if (!spot) {
                days4Birthday.add(someBirthContactSorted);
            }
        }
        // A "contacts" header row comes first, then the remaining contacts.
        list.add(new CategoryAdapter(getActivity(), getResources().getString(R.string.contacts)));
        list.add(new BirthContactAdapter(getActivity(), days4Birthday, 0));

        setListAdapter(adapter);
        listView = getListView();
        if (state != null) {
            listView.onRestoreInstanceState(state);
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        final BirthContact birthContact = (BirthContact)l.getAdapter().getItem(position);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.add_celebr_list).setCancelable(false).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                String name = birthContact.getContact().getName();
                int contact_id = birthContact.getContact().getId();
                addContact(name, contact_id, id_holiday);
                // The scroll state is saved before the rebuild so the list keeps its position
                // after the added contact disappears.
                state = listView.onSaveInstanceState();
                updateView();
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        AlertDialog alert = builder.create();
        alert.setTitle(R.string.add_contact);
        alert.show();
    }
    /**
     * Opens the database, inserts the contact into the holiday, and closes the database again,
     * once for each add.
     */
    protected void addContact(String name, int contact_id, int id_holiday) {
        DBAdapter DB_MY = DBAdapter.getInstance(getActivity());
        DB_MY.open();
        DB_MY.insertContactHoliday(name, contact_id, id_holiday);
        DB_MY.close();
    }

}
