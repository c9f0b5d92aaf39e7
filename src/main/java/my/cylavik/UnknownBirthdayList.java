/*
 * Lists contacts loaded through Database.getAllContacts(3), sorted by name and filtered by the
 * search text. A check box can narrow the list to contacts without a date of birth. The search
 * text comes from the fragment's "name" argument and is stored in the static
 * Constants.search_name, which the other list screens also read. Tapping a contact opens
 * ChildActivity in create mode for that contact. The list's scroll state is saved in onPause and
 * restored whenever updateView rebuilds the adapter.
 */
package my.cylavik;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import my.cylavik.database.Database;
import my.cylavik.database.Preferences;
import my.cylavik.service.BirthdayBroadcastReceiver;
import my.cylavik.view.adapter.BirthContactAdapter;
import my.cylavik.view.adapter.MultiListAdapter;
import my.cylavik.view.comparator.BirthContactNameComparator;
import my.cylavik.view.helper.BirthContact;
import my.cylavik.view.helper.BirthContactHelper;

public class UnknownBirthdayList extends ListFragment {

    private Database db;
    Parcelable state;
    ListView listView;
    private CheckBox showNoBD;

    /**
     * Sets only the "position" argument. When no "name" argument is added, getString returns null
     * and onResume turns that into an empty search.
     */
    public static UnknownBirthdayList newInstance(int num) {
        UnknownBirthdayList f = new UnknownBirthdayList();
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
        // Overwrites the shared static search text each time this view is created.
        Constants.search_name = getArguments().getString("name");
        // The layout's check-all box is reused as the "unknown birthdays" toggle, and each click
        // rebuilds the list.
        showNoBD = view.findViewById(R.id.checkAll);
        showNoBD.setVisibility(View.VISIBLE);
        showNoBD.setText(getResources().getString(R.string.unknownBirthdays));
        showNoBD.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                updateView();
            }
        });
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getListView().setFastScrollEnabled(true);
        // db is created here, and updateView depends on it; onResume, which calls updateView,
        // comes after this in the fragment lifecycle.
        db = new Database(getActivity().getContentResolver());

        Preferences prefs = Preferences.getInstance(getActivity());

        // The reminder receiver is restarted only when the service preference is on.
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
        // listView is set by updateView, which onResume always runs before any pause.
        state = listView.onSaveInstanceState();
        super.onPause();
    }

    private void updateView() {
        MultiListAdapter adapter = new MultiListAdapter();
        List<ListAdapter> adapters = adapter.getListAdapters();

        List<BirthContact> birthContacts;
        birthContacts = BirthContactHelper.createBirthContactList(db.getAllContacts(3));

        // A sorted set, so contacts that the name comparator treats as equal appear only once.
        SortedSet<BirthContact> days4Birthday = new TreeSet<BirthContact>(new BirthContactNameComparator());
        BirthContact birthContact;
        for (Iterator iterator = birthContacts.iterator(); iterator.hasNext(); ) {
            birthContact = (BirthContact) iterator.next();
            boolean noBirthdays = birthContact.getDateOfBirth() == null;
            // The two blocks below are mutually exclusive. With the box checked only contacts with
            // no date of birth are kept; with it unchecked every contact is kept. Either way the
            // search text then applies.
            if (noBirthdays & showNoBD.isChecked()) {
                if (Constants.search_name.length() == 0) {
                    days4Birthday.add(birthContact);
                } else {
                    try {
                        if (birthContact.toString().toLowerCase().contains(Constants.search_name)) {
                            days4Birthday.add(birthContact);
                        }
                    } catch (NullPointerException ex) {
                        days4Birthday.add(birthContact);
                    }
                }
            }
            if (!showNoBD.isChecked()) {
                if (Constants.search_name.length() == 0) {
                    days4Birthday.add(birthContact);
                } else {
                    try {
                        if (birthContact.toString().toLowerCase().contains(Constants.search_name)) {
                            days4Birthday.add(birthContact);
                        }
                    } catch (NullPointerException ex) {
                        days4Birthday.add(birthContact);
                    }
                }
            }
        }
        // A single section with no header row.
        adapters.add(new BirthContactAdapter(getActivity(), days4Birthday, 0));
        setListAdapter(adapter);
        listView = getListView();
        if (state != null) {
            listView.onRestoreInstanceState(state);
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The help dialog appears on every rebuild until the user presses OK, which stores
        // "help_add".
        if (!prefs.getBoolean("help_add", false)) {
            showHelpMessage(getActivity());
        }
    }

    private static void showHelpMessage(Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setIcon(R.drawable.plus);
        alertDialogBuilder.setTitle(R.string.add_contact);
        alertDialogBuilder
                .setMessage(R.string.help_add_new)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        prefs.edit().putBoolean("help_add", true).apply();
                    }
                });

        alertDialogBuilder.show();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The multi-adapter's item at this position is the tapped BirthContact.
        BirthContact birthContact = (BirthContact)l.getAdapter().getItem(position);
        Intent i = new Intent(getActivity(), ChildActivity.class);
        i.putExtra("action", "create");
        i.putExtra("contact_id", birthContact.getContact().getId());
        i.putExtra("name", birthContact.getContact().getName());
        i.putExtra("selectItem", 3);
        startActivity(i);
    }
}
