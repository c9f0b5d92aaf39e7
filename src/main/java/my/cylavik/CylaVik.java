/*
 * Shows the app's stored birthday and event entries as a sorted list, optionally narrowed by a
 * name search, and offers actions on each entry. When opened without a search, it first runs an
 * AsyncTask that imports contacts in the background behind a progress dialog, then loads the list.
 * Otherwise it loads straight from the database. loadData reads rows from DBAdapter into
 * BirthdayBean objects, filters and sorts them, installs a BirthdayArrayAdapter and attaches a
 * long-press menu. That menu relies on the phones and emails fields, which takeContactData refills
 * just before it opens, and on templateByType for message text and subject. The saved list state
 * carries the scroll position across reloads, pauses and resumes.
 */
package my.cylavik;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.ListFragment;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import my.cylavik.database.DbSyncService;
import my.cylavik.database.Preferences;
import my.cylavik.service.BirthdayBroadcastReceiver;
import my.cylavik.util.BirthdayComparator;
import my.cylavik.util.InternetChecker;
import my.cylavik.util.PermissionUtils;
import my.cylavik.view.adapter.BirthdayArrayAdapter;
import my.cylavik.widget.MyWidgetIconProvider;
import my.cylavik.widget.MyWidgetProvider;

public class CylaVik extends ListFragment {
    /**
     * Tag written into msg.arg1 in loadData and checked a few lines later in the same method. The
     * Message is built and read there without passing through a handler, so this value only
     * selects the branch that installs the adapter.
     */
    private static final int MESSAGE_DATA_LOAD = 11;
    ListView listView;
    /**
     * Taken from the "search" argument in onCreateView. Any nonzero value makes onActivityCreated
     * skip the contact sync and load directly, even when the search text is empty.
     */
    int search;
    private DBAdapter db = null;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Set on every long press and read by the menu's click handler. When false, the gift entry was
     * left out, so the clicked position is shifted up by one.
     */
    private boolean mGift = false;
    TextView emptyText;
    /**
     * Together with phones, refilled on each long press, either by takeContactData for
     * contact-backed entries or as empty lists for app entries. The nested dialogs later index
     * these lists by the clicked position, so the lists must not change between building a dialog
     * and its click.
     */
    private ArrayList<String> emails;
    private ArrayList<String> phones;
    /**
     * When 0, a tap opens the entry in ChildActivity. Any other value makes a tap toggle the row's
     * reminder checkbox and sync icon instead.
     */
    private int currentMode = 0;
    ProgressDialog pDialog;
    /**
     * Scroll state of the list. It stays null until the first loadData finishes, so a non-null
     * value also marks that the list has been loaded once, which gates the reload in onResume and
     * the save in onPause.
     */
    Parcelable state;

    /**
     * Puts only "position" in the arguments. onCreateView therefore reads "search" as 0 and "name"
     * as "", which gives the full, unfiltered list and triggers a sync.
     */
    public static CylaVik newInstance(int position) {
        CylaVik f = new CylaVik();

        Bundle args = new Bundle();
        args.putInt("position", position);
        f.setArguments(args);

        return f;
    }

    int getPosition() {
        // Returns 0 when the arguments have no "position" key.
        return getArguments().getInt("position", 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout must hold the ListView that getListView returns. loadData also looks up
        // android.R.id.empty through the activity to set the empty-list text.
        View v = inflater.inflate(R.layout.bdlist, container, false);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
        search = getArguments().getInt("search", 0);
        // The search text lives in a static field, so it is shared by every instance and read
        // again in loadData. Without a "name" argument (newInstance) the list is unfiltered.
        Constants.search_name = getArguments().getString("name", "");
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The reminder broadcast is restarted each time the fragment's activity is created, but
        // only while the service preference is on.
        if (Preferences.getInstance(getActivity()).getActivateService()) {
            BirthdayBroadcastReceiver.restart(getActivity());
        }
        // The contact sync runs only for the plain list. With a search text or the search flag
        // set, the list comes straight from the database and does not wait for the import.
        if (Constants.search_name.length() == 0 & search == 0) {
            syncBirthdays();
        } else {
            loadData();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first load comes from onActivityCreated, and state is still null at the first
        // resume, so no second load happens then. Later resumes reload, which picks up edits and
        // deletions made in ChildActivity.
        if (state != null) {
            loadData();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // listView is assigned only inside loadData, so state is saved only after a load has set
        // it.
        if (state != null) {
            state = listView.onSaveInstanceState();
        }
    }

    @Override
    public void onListItemClick(ListView l, final View v, int position, long id) {
        // Each row view carries its database id, contact id and app id as text in hidden
        // TextViews. Integer.valueOf parses them below and throws NumberFormatException if a row
        // holds non-numeric text.
        TextView rowIdSelected = (TextView) v.findViewById(R.id.rowId);
        TextView contactIdSelected = (TextView) v.findViewById(R.id.contactId);
        TextView appIdSelected = (TextView) v.findViewById(R.id.appId);
        TextView nameSelected = (TextView) v.findViewById(R.id.txtName);
        CheckBox rem = (CheckBox) v.findViewById(R.id.chkReminder);

        // Opens ChildActivity in "view" mode with the row's ids and name, using the same extras as
        // the "edit" menu entry.
        if (currentMode == 0) {
            Intent intent = new Intent(getActivity(), ChildActivity.class);
            intent.putExtra("action", "view");
            intent.putExtra("_id", Integer.valueOf((String) rowIdSelected.getText()));
            intent.putExtra("contact_id", Integer.valueOf((String) contactIdSelected.getText()));
            intent.putExtra("app_id", Integer.valueOf((String) appIdSelected.getText()));
            intent.putExtra("name", String.valueOf(nameSelected.getText()));
            intent.putExtra("selectItem", 3);
            startActivity(intent);
        } else {
            // Only the row view changes here: the checkbox flips, and the sync icon is shown when
            // it ends up checked and hidden otherwise. Nothing is written to the database in this
            // branch.
            rem.toggle();
            ImageView ie = (ImageView) v.findViewById(R.id.syncIcon);
            if (rem.isChecked())
                ie.setVisibility(View.VISIBLE);
            else
                ie.setVisibility(View.INVISIBLE);
        }
    }


    private void syncBirthdays() {
        // onPreExecute shows the progress dialog on the main thread, doInBackground runs the sync
        // off it, and onPostExecute calls loadData once the sync completes.
        new syncDataLoad().execute();
    }


    private void loadData() {

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Both flags are passed to getAllEntriesForView as 0 or 1. isPermitContact is 1 when
        // READ_CONTACTS has NOT been granted.
        int filterByReminder = sp.getBoolean("filterNoRem", false) ? 1 : 0;
        int isPermitContact = !PermissionUtils.hasPermission(getActivity(), Manifest.permission.READ_CONTACTS) ? 1 : 0;
        db = DBAdapter.getInstance(getActivity());
        // The database stays open from here until the cursor is fully read and closed, and it is
        // closed again before the adapter is built.
        db.open();
        // Called before every query. It is handed the localized default template text, subject and
        // device language, so the template table can be checked each time the list loads.
        db.checkTableExist("mytemplates", 3, getString(R.string.bdayTemplate), getString(R.string.bdaySubject), Locale.getDefault().getLanguage(), 0);

        Cursor resultCursor = db.getAllEntriesForView(1, filterByReminder, isPermitContact);
        ArrayList<BirthdayBean> list = new ArrayList<>();
        // Each cursor row becomes one BirthdayBean, with columns looked up by name, so the query
        // must return every column named here.
        while (resultCursor.moveToNext()) {
            BirthdayBean item = new BirthdayBean();
            item.setRowId(resultCursor.getLong(resultCursor.getColumnIndex("_id")));
            item.setName(resultCursor.getString(resultCursor.getColumnIndex("name")));
            item.setContactId(resultCursor.getLong(resultCursor.getColumnIndex("contact_id")));
            item.setAppId(resultCursor.getLong(resultCursor.getColumnIndex("app_id")));
            item.setAppImg(resultCursor.getString(resultCursor.getColumnIndex("app_img")));
            item.setBirthday(resultCursor.getString(resultCursor.getColumnIndex("bday")));
            item.setReminder(resultCursor.getInt(resultCursor.getColumnIndex("reminder")));
            item.setEventType(resultCursor.getInt(resultCursor.getColumnIndex("event_type")));
            item.setEventLabel(resultCursor.getString(resultCursor.getColumnIndex("event_label")));
            list.add(item);
        }
        resultCursor.close();
        ArrayList<BirthdayBean> search_list = new ArrayList<>();
        // An empty search reuses the whole list. Otherwise an entry is kept when its lowercased
        // name contains the search text; for example, the search "ann" keeps "Anna" and "Joanne".
        if (Constants.search_name.length() == 0)
            search_list = list;
        else {
            for (BirthdayBean item : list) {
                if (item.getName().toLowerCase().contains(Constants.search_name) || Constants.search_name.length() == 0) {
                    search_list.add(item);
                }
            }
        }
        BirthdayBean[] sortedArray = new BirthdayBean[search_list.size()];
        search_list.toArray(sortedArray);
        // The display order is whatever BirthdayComparator defines; the query's own order is not
        // kept.
        Arrays.sort(sortedArray, new BirthdayComparator());
        Message msg = Message.obtain();
        msg.arg1 = MESSAGE_DATA_LOAD;
        msg.obj = sortedArray;
        db.close();
        // The branch runs on every call because arg1 is set just above. msg.obj carries the sorted
        // array into the adapter.
        if (msg.arg1 == MESSAGE_DATA_LOAD) {
            ArrayAdapter<?> listAdapter = new BirthdayArrayAdapter(getActivity(), R.layout.view_list_item, (BirthdayBean[]) msg.obj, 3);
            setListAdapter(listAdapter);
            // getListView works only once onCreateView has returned the layout. The field assigned
            // here is the one that onPause and the delete confirmation read.
            listView = getListView();
            if (state != null) {
                // Restores the scroll position saved before a reload, so after a delete, for
                // example, the list stays near where the removed row was.
                listView.onRestoreInstanceState(state);
            }
            TextView et = (TextView) getActivity().findViewById(android.R.id.empty);
            // The "add data" hint replaces the empty text only when no search is active. During a
            // search, the empty view keeps its text from the layout.
            if (Constants.search_name.length() == 0) et.setText(getString(R.string.add_data));

            // The listener is set again on every load and replaces the previous one. All the
            // values it needs are read from the pressed row's view at the moment of the press.
            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, final View v, int position, long id) {

                    // An analytics select-content event is logged on every long press, before the
                    // menu opens.
                    Bundle bundle = new Bundle();
                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "context_open");
                    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "reminder");
                    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "context_menu");
                    mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);


                    TextView rowIdSelected = (TextView) v.findViewById(R.id.rowId);
                    TextView contactIdSelected = (TextView) v.findViewById(R.id.contactId);
                    TextView appIdSelected = (TextView) v.findViewById(R.id.appId);
                    TextView evTypeIdSelected = (TextView) v.findViewById(R.id.evTypeId);
                    TextView nameSelected = (TextView) v.findViewById(R.id.txtName);
                    TextView ageSelected = (TextView) v.findViewById(R.id.age);
                    TextView eventSelected = (TextView) v.findViewById(R.id.evType);
                    // Today's date, formatted in the short style of the row's locale, fills the
                    // $Date$ placeholder.
                    Calendar calendar = Calendar.getInstance();
                    DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, v.getResources().getConfiguration().locale);
                    final String frmDate = dateFormat.format(calendar.getTime());
                    // Returns the status, message text and subject. The event type text must parse
                    // as an integer, and age and event label are substituted as shown on the row.
                    final String[] temp = templateByType(getActivity(), Integer.valueOf((String) evTypeIdSelected.getText()), (String) nameSelected.getText(), frmDate, (String) ageSelected.getText(), (String) eventSelected.getText());
                    final ArrayList<String> arraylist = new ArrayList<>();

                    // Event type "1" or "3" adds the gift entry at the top of the menu; for any
                    // other type, mGift is cleared so the click handler shifts positions.
                    if (evTypeIdSelected.getText().equals("3") || evTypeIdSelected.getText().equals("1")) {
                        mGift = true;
                        arraylist.add(getString(R.string.find_gift));
                    } else {
                        mGift = false;
                    }
                    // An app id of "0" makes the entry read the phone numbers and emails of its
                    // contact from the contacts provider. Any other app id empties both lists, so
                    // the phone entry and the SMS and email choices stay hidden.
                    if (appIdSelected.getText().equals("0")) {
                        takeContactData((String) contactIdSelected.getText());
                        if (phones.size() > 0)
                            arraylist.add(getString(R.string.contextMenu_phoneWish));
                    } else {
                        phones = new ArrayList<>();
                        emails = new ArrayList<>();
                    }

                    // The full menu is gift, phone, send, edit, delete at positions 0 to 4. Send,
                    // edit and delete are always present; gift and phone may be missing, which
                    // shortens the list.
                    arraylist.add(getString(R.string.contextMenu_sendWish));
                    arraylist.add(getString(R.string.contextMenu_edit));
                    arraylist.add(getString(R.string.contextMenu_delete));
                    ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.select_dialog_item, arraylist);
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {

                            // Map the position onto the full menu when the gift or phone entries are hidden
                            if (!mGift)
                                item = item + 1;
                            // Worked example: with no gift and no phones, tapping position 0
                            // (send) becomes 1 and then 2, which is send. With a gift but no
                            // phones, position 1 becomes 2. Position 0 stays 0 because the gift
                            // entry is then first.
                            if (phones.size() == 0 && item > 0)
                                item = item + 1;

                            switch (item) {
                                case 0:

                                    // The gift entry opens the store address in an external viewer
                                    // with the device language as the "lng" parameter, but only
                                    // when InternetChecker reports a connection. Otherwise it
                                    // shows the no-internet dialog.
                                    if (InternetChecker.check(getActivity())) {
                                        Intent store = new Intent(android.content.Intent.ACTION_VIEW);
                                        store.setData(Uri.parse(Constants.url_buy + "?lng=" + Locale.getDefault().getLanguage()));
                                        startActivity(store);
                                    } else {
                                        InternetChecker.showNoInternetDialog(getActivity());
                                    }

                                    break;
                                case 1:

                                    // The tapped position indexes phones directly, so the copy
                                    // keeps the same order. ACTION_DIAL opens the dialer with the
                                    // number filled in, and the user still has to place the call.
                                    final ArrayList<String> arrphone = new ArrayList<>();
                                    for (int i = 0; i < phones.size(); i++) {
                                        arrphone.add(phones.get(i));
                                    }
                                    ArrayAdapter<String> phoneadapter = new ArrayAdapter<>(getActivity(), android.R.layout.select_dialog_item, arrphone);
                                    AlertDialog.Builder getphone = new AlertDialog.Builder(getActivity());
                                    getphone.setAdapter(phoneadapter, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phones.get(i), null));
                                            startActivity(intent);
                                        }
                                    });
                                    getphone.create().show();
                                    break;
                                case 2:
                                    // With neither phones nor emails, the template text goes
                                    // straight to the share chooser. Otherwise a sub-menu lists
                                    // SMS and email only when addresses exist, always followed by
                                    // the catch-all share entry.
                                    if (phones.size() == 0 & emails.size() == 0) {
                                        shareIt(getActivity(), temp[1], temp[2]);
                                    } else {
                                        final ArrayList<String> array = new ArrayList<>();
                                        if (phones.size() > 0)
                                            array.add(getString(R.string.contextMenu_smsWish));
                                        if (emails.size() > 0)
                                            array.add(getString(R.string.contextMenu_emailWish));
                                        array.add(getString(R.string.contextMenu_otherWish));
                                        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.select_dialog_item, array);
                                        AlertDialog.Builder sendTo = new AlertDialog.Builder(getActivity());
                                        sendTo.setAdapter(adapter, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int item) {
                                                // The choice is matched by its label rather than its
                                                // position, because the sub-menu holds one to three
                                                // entries depending on which channels exist.
                                                if (array.get(item).equals(getString(R.string.contextMenu_smsWish))) {
                                                    final ArrayList<String> arrphone = new ArrayList<>();
                                                    for (int i = 0; i < phones.size(); i++) {
                                                        arrphone.add(phones.get(i));
                                                    }
                                                    ArrayAdapter<String> smsadapter = new ArrayAdapter<>(getActivity(), android.R.layout.select_dialog_item, arrphone);
                                                    AlertDialog.Builder smsto = new AlertDialog.Builder(getActivity());
                                                    smsto.setAdapter(smsadapter, new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialogInterface, int i) {
                                                            // The smsto: URI addresses the chosen number, and
                                                            // sms_body prefills the template text. That text is
                                                            // empty when no active template exists for the event
                                                            // type.
                                                            Uri uri = Uri.parse("smsto:" + phones.get(i));
                                                            Intent smsIntent = new Intent(Intent.ACTION_SENDTO, uri);
                                                            smsIntent.putExtra("sms_body", temp[1]);
                                                            startActivity(smsIntent);
                                                        }
                                                    });
                                                    smsto.create().show();
                                                } else {
                                                    if (array.get(item).equals(getString(R.string.contextMenu_emailWish))) {
                                                        final ArrayList<String> arremail = new ArrayList<>();
                                                        for (int i = 0; i < emails.size(); i++) {
                                                            arremail.add(emails.get(i));
                                                        }
                                                        ArrayAdapter<String> emailadapter = new ArrayAdapter<>(getActivity(), android.R.layout.select_dialog_item, arremail);
                                                        AlertDialog.Builder emailto = new AlertDialog.Builder(getActivity());
                                                        emailto.setAdapter(emailadapter, new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                                // The mailto: selector makes only email apps answer
                                                                // the ACTION_SEND that carries the address, subject
                                                                // and body. setSelector is applied only from API
                                                                // level 15.
                                                                Intent selectorIntent = new Intent(Intent.ACTION_SENDTO);
                                                                selectorIntent.setData(Uri.parse("mailto:"));
                                                                final Intent emailIntent = new Intent(Intent.ACTION_SEND);

                                                                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{emails.get(i)});
                                                                emailIntent.putExtra(Intent.EXTRA_SUBJECT, temp[2]);
                                                                emailIntent.putExtra(Intent.EXTRA_TEXT, temp[1]);
                                                                if (Build.VERSION.SDK_INT >= 15) {
                                                                    emailIntent.setSelector(selectorIntent);
                                                                }
                                                                startActivity(Intent.createChooser(emailIntent, "Send email..."));
                                                            }
                                                        });
                                                        emailto.create().show();
                                                    } else {
                                                        // The catch-all entry shares the template text and
                                                        // subject through shareIt.
                                                        shareIt(getActivity(), temp[1], temp[2]);
                                                    }
                                                }
                                            }
                                        });
                                        sendTo.create().show();
                                    }
                                    break;

                                case 3:
                                    // Uses the same extras as a tap in view mode, but opens
                                    // ChildActivity with action "edit".
                                    Intent intent = new Intent(getActivity(), ChildActivity.class);
                                    intent.putExtra("action", "edit");
                                    intent.putExtra("_id", Integer.valueOf((String) rowIdSelected.getText()));
                                    intent.putExtra("contact_id", Integer.valueOf((String) contactIdSelected.getText()));
                                    intent.putExtra("app_id", Integer.valueOf((String) appIdSelected.getText()));
                                    intent.putExtra("name", String.valueOf(nameSelected.getText()));
                                    intent.putExtra("selectItem", 3);
                                    startActivity(intent);


                                    break;
                                case 4:
                                    AlertDialog.Builder builderAlert = new AlertDialog.Builder(getActivity());
                                    // Deletion needs an explicit confirmation, and the dialog
                                    // cannot be dismissed by back or an outside tap. On "yes", the
                                    // scroll state is saved before the reload so the list keeps
                                    // its place.
                                    builderAlert.setMessage(R.string.del_event).setCancelable(false).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            deleteContact(Integer.valueOf((String) rowIdSelected.getText()), Integer.valueOf((String) contactIdSelected.getText()), Integer.valueOf((String) appIdSelected.getText()));
                                            state = listView.onSaveInstanceState();
                                            loadData();
                                        }
                                    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {

                                        }
                                    });
                                    AlertDialog alert = builderAlert.create();
                                    alert.setTitle(R.string.del_event_title);
                                    alert.show();
                                    break;
                            }
                        }

                    });

                    // Returning true consumes the long press, so no item click follows it.
                    builder.create().show();


                    return true;
                }
            });
        }

        // Saved at the end of every load. From here on, state is non-null, which enables the
        // reload in onResume and the saving in onPause.
        state = listView.onSaveInstanceState();
    }

    /**
     * Replaces both fields with fresh lists before querying, so values from an earlier contact
     * never carry over. If no contact has this id, both lists stay empty.
     */
    public void takeContactData(String id) {
        phones = new ArrayList<>();
        emails = new ArrayList<>();
        String phoneNumber = null;
        String email = null;
        final Uri URI_PHONE = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        final String PHONE_NUMBER = ContactsContract.CommonDataKinds.Phone.NUMBER;
        final Uri URI_EMAIL = ContactsContract.CommonDataKinds.Email.CONTENT_URI;
        final String DATA = ContactsContract.CommonDataKinds.Email.DATA;
        final String ID = ContactsContract.CommonDataKinds.Phone.CONTACT_ID;
        final String HAS_PHONE_NUMBER = ContactsContract.Contacts.HAS_PHONE_NUMBER;
        ContentResolver contentResolver = getActivity().getContentResolver();
        Cursor cursor = contentResolver.query(ContactsContract.Contacts.CONTENT_URI, null, ContactsContract.Contacts._ID + " = ?", new String[]{id}, null);
        if (cursor != null && cursor.moveToFirst()) {
            // Phone rows are queried only when the contact row reports at least one number. Emails
            // are queried for any contact that is found.
            if (Integer.parseInt(cursor.getString(cursor.getColumnIndex(HAS_PHONE_NUMBER))) > 0) {
                Cursor phoneCursor = contentResolver.query(URI_PHONE, null, ID + " = ?", new String[]{id}, null);
                while (phoneCursor.moveToNext()) {
                    phoneNumber = phoneCursor.getString(phoneCursor.getColumnIndex(PHONE_NUMBER));
                    phones.add(phoneNumber);

                }
                phoneCursor.close();
            }
            Cursor emailCursor = contentResolver.query(URI_EMAIL, null, ID + " = ?", new String[]{id}, null);
            while (emailCursor.moveToNext()) {
                email = emailCursor.getString(emailCursor.getColumnIndex(DATA));
                emails.add(email);
            }
            emailCursor.close();
        }
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Returns the contact's phone numbers in provider order, or an empty list when the contact is
     * missing or has no numbers.
     */
    public static ArrayList<String> takePhones(Context context, String id) {
        ArrayList<String> phones = new ArrayList<>();
        String phoneNumber = null;
        String phoneType = null;
        String phone_type = null;
        final Uri URI_PHONE = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        final String PHONE_NUMBER = ContactsContract.CommonDataKinds.Phone.NUMBER;
        final String PHONE_TYPE = ContactsContract.CommonDataKinds.Phone.TYPE;
        final String ID = ContactsContract.CommonDataKinds.Phone.CONTACT_ID;
        final String HAS_PHONE_NUMBER = ContactsContract.Contacts.HAS_PHONE_NUMBER;
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = contentResolver.query(ContactsContract.Contacts.CONTENT_URI, null, ContactsContract.Contacts._ID + " = ?", new String[]{id}, null);
        if (cursor != null && cursor.moveToFirst()) {
            if (Integer.parseInt(cursor.getString(cursor.getColumnIndex(HAS_PHONE_NUMBER))) > 0) {
                Cursor phoneCursor = contentResolver.query(URI_PHONE, null, ID + " = ?", new String[]{id}, null);
                while (phoneCursor.moveToNext()) {
                    phoneNumber = phoneCursor.getString(phoneCursor.getColumnIndex(PHONE_NUMBER));
                    phone_type = phoneCursor.getString(phoneCursor.getColumnIndex(PHONE_TYPE));
                    // The type label is built only for the debug log line; an empty string is
                    // passed as the custom label, and the returned list holds numbers only.
                    phoneType = (String) ContactsContract.CommonDataKinds.Phone.getTypeLabel(context.getResources(),
                            Integer.parseInt(phone_type), "");
                    phones.add(phoneNumber);
                    Log.d("TAG", phoneType + " phone: " + phoneNumber);
                }
                phoneCursor.close();
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return phones;
    }

    /**
     * Returns the contact's email addresses, or an empty list when no contact has this id.
     */
    public static ArrayList<String> takeEmails(Context context, String id) {
        ArrayList<String> emails = new ArrayList<>();
        String email = null;
        String emailType = null;
        final Uri URI_EMAIL = ContactsContract.CommonDataKinds.Email.CONTENT_URI;
        final String DATA = ContactsContract.CommonDataKinds.Email.DATA;
        final String TYPE = ContactsContract.CommonDataKinds.Email.TYPE;
        // Phone.CONTACT_ID names the contact_id column that every data row has, so it filters the
        // email rows as well.
        final String ID = ContactsContract.CommonDataKinds.Phone.CONTACT_ID;
        int type;
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = contentResolver.query(ContactsContract.Contacts.CONTENT_URI, null, ContactsContract.Contacts._ID + " = ?", new String[]{id}, null);
        if (cursor != null && cursor.moveToFirst()) {

            Cursor emailCursor = contentResolver.query(URI_EMAIL, null, ID + " = ?", new String[]{id}, null);
            while (emailCursor.moveToNext()) {
                email = emailCursor.getString(emailCursor.getColumnIndex(DATA));
                type = emailCursor.getInt(emailCursor.getColumnIndex(TYPE));
                // As with phones, the label only feeds the debug log line.
                emailType = (String) ContactsContract.CommonDataKinds.Email.getTypeLabel(context.getResources(),
                        type, "");
                emails.add(email);
                Log.d("TAG", emailType + " email: " + email);
            }
            emailCursor.close();

        }
        if (cursor != null) {
            cursor.close();
        }
        return emails;
    }

    /**
     * Builds one ACTION_SEND text/plain intent for each app that can receive it, bound to that
     * app's package and carrying the same subject. One package gets extra text appended to the
     * message; every other package gets the text unchanged.
     */
    public static void shareIt(Context context, String text, String subject) {
        List<Intent> targetedShareIntents = new ArrayList<>();
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        List<ResolveInfo> resInfos = context.getPackageManager().queryIntentActivities(shareIntent, 0);
        for (ResolveInfo resInfo : resInfos) {
            String packageName = resInfo.activityInfo.packageName;
            Intent targetedShareIntent = new Intent(android.content.Intent.ACTION_SEND);
            targetedShareIntent.setType("text/plain");
            targetedShareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            if (TextUtils.equals(packageName, "com.facebook.katana") == true) {
                    targetedShareIntent.putExtra(Intent.EXTRA_TEXT, text + ", https://play.google.com/store/apps/details?id=my.cylavik");
            } else {
                targetedShareIntent.putExtra(Intent.EXTRA_TEXT, text);
            }
            targetedShareIntent.setPackage(packageName);
            targetedShareIntents.add(targetedShareIntent);
        }
        // The first intent becomes the chooser's main target, and the rest are offered as extra
        // initial intents. If no app accepts text/plain, the list is empty and remove(0) throws
        // IndexOutOfBoundsException.
        Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), context.getResources().getString(R.string.share_app));
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));
        context.startActivity(chooserIntent);
    }

    /**
     * The result holds status, message text and subject at indexes 0 to 2. It stays "No Template"
     * with empty strings when no template is found or the stored one is inactive.
     */
    public static String[] templateByType(Context context, int type_event, String sName, String sDate, String sAge, String sEvent) {

        final String[] temp = new String[3];
        temp[0] = "No Template";
        temp[1] = "";
        temp[2] = "";

        final DBAdapter db2 = DBAdapter.getInstance(context);
        db2.open();
        Cursor c = db2.getTemplateByType(type_event);
        if (c != null & c.moveToFirst()) {
            temp[0] = "OK";
            temp[1] = c.getString(c.getColumnIndex("template"));
            temp[2] = c.getString(c.getColumnIndex("subject"));
            if (c.getInt(c.getColumnIndex("active")) == 0) {
                temp[0] = "No Template";
                temp[1] = "";
                temp[2] = "";
            } else {
                // String.replace swaps every literal occurrence, so the $ signs are not read as a
                // pattern. For example, "Happy $Event$, $Name$!" with "birthday" and "Ann" gives
                // "Happy birthday, Ann!".
                temp[1] = temp[1].replace("$Name$", sName);
                temp[1] = temp[1].replace("$Date$", sDate);
                temp[1] = temp[1].replace("$Age$", sAge);
                temp[1] = temp[1].replace("$Event$", sEvent);
                temp[2] = temp[2].replace("$Name$", sName);
                temp[2] = temp[2].replace("$Date$", sDate);
                temp[2] = temp[2].replace("$Age$", sAge);
                temp[2] = temp[2].replace("$Event$", sEvent);
            }
        }
        // The cursor and database are closed before returning, so callers receive plain strings
        // and hold no open handles.
        c.close();
        db2.close();
        return temp;
    }

    /**
     * Removes one entry. For a contact-backed entry (app id 0), it first deletes the matching
     * event row from the contacts provider. For an app entry (app id above 0), it deletes the
     * stored image. In every case, it then deletes the row from the local database.
     */
    protected void deleteContact(int rowId, int contactId, Integer appId) {
        DBAdapter db = DBAdapter.getInstance(getActivity());
        db.open();
        Cursor res = db.getEvTypeEvIdBDays(rowId);
        int evType = -1;
        int evId = -1;
        String evLabel = null;
        // When several rows come back, the last one wins. With no rows, the event type and event
        // id stay -1 and the label stays null.
        while (res.moveToNext()) {
            evType = res.getInt(0);
            evId = res.getInt(1);
            evLabel = res.getString(2);
        }

        res.close();
        if (appId == 0) {
            int rawId;
            Cursor cursor = getActivity().getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                    new String[]{ContactsContract.Data.RAW_CONTACT_ID},
                    ContactsContract.Data.CONTACT_ID + "='" + contactId + "' ", null, null);
            // The raw contact id comes from the contact's first data row; when the contact has no
            // data rows, the contact id itself is used instead.
            if (cursor.moveToFirst()) {
                rawId = cursor.getInt(0);
            } else {
                rawId = contactId;
            }
            cursor.close();
            String where;
            String[] whereArgs = null;
            ContentValues values = new ContentValues();
            values.put(ContactsContract.Data.RAW_CONTACT_ID, rawId);
            values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE);
            // Without a stored event id, the event is matched by contact, event type and a LIKE on
            // the stored label. With an event id, exactly that data row is deleted.
            if (evId == -1) {
                where = ContactsContract.Data.CONTACT_ID + "='" + contactId + "'  AND " +
                        ContactsContract.CommonDataKinds.Event.TYPE + " = " + evType + " AND " + ContactsContract.Data.DATA1 + " like ?";
                whereArgs = new String[]{String.valueOf(evLabel)};
            } else {
                where = ContactsContract.Data._ID + " = " + evId;
            }
            getActivity().getContentResolver().delete(ContactsContract.Data.CONTENT_URI, where, whereArgs);
        }
        if (appId > 0) {
            // Only app-created entries have a stored image to remove.
            db.delImgAppContact(appId);
        }
        // The local row is deleted whether or not a contact or image step ran before it.
        db.deleteEntry(rowId, 3);
        db.close();
    }

    /**
     * Returns false when there is no active network, and true when the active one is connected or
     * still connecting.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    private void showProgressDialog() {
        // The dialog is created once and reused for later syncs. It cannot be cancelled, so it
        // stays up until dismissProgressDialog runs.
        if (pDialog == null) {
            pDialog = new ProgressDialog(getActivity());
            pDialog.setMessage(getString(R.string.making));
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
        }
        pDialog.show();
        Log.d(null, "Setup begin.");
    }

    private void dismissProgressDialog() {
        // Does nothing when the dialog was never created or is already hidden, so it may be called
        // more than once.
        if (pDialog != null && pDialog.isShowing()) {
            pDialog.dismiss();
        }
    }

    @Override
    public void onDestroy() {
        // Dismissed before the fragment is destroyed, so the dialog does not outlive its activity.
        dismissProgressDialog();
        super.onDestroy();
    }

    /**
     * An inner class, so its field initializers run on the main thread when syncBirthdays
     * constructs it, while the fragment is still attached.
     */
    public class syncDataLoad extends AsyncTask<Void, Void, Void> {

        /**
         * Toasted only when succeeded is false.
         */
        private String result = getString(R.string.no_data);
        // Taken while the fragment is attached: the background work must not need getActivity(),
        // which is null once a rotation or a new list has detached the fragment.
        private final Context context = getActivity().getApplicationContext();
        private boolean succeeded;

        @Override
        protected void onPreExecute() {
            showProgressDialog();
        }

        @Override
        protected Void doInBackground(Void[] params) {
            // The import runs only when the manual-import preference is off and contacts
            // permission is granted. Otherwise nothing is imported, and the list still loads from
            // the existing data.
            if (!PreferenceManager.getDefaultSharedPreferences(context).getBoolean("manualImport", false) & PermissionUtils.hasPermission(context, Manifest.permission.READ_CONTACTS)) {
                DbSyncService.syncService(context);
            }
            // Set whether or not the sync ran.
            succeeded = true;

            return null;
        }


        @Override
        protected void onPostExecute(Void result) {
            // An early return here leaves the progress dialog open; onDestroy dismisses it. A
            // detached fragment has no activity; the list shown now loads its own data.
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }
            // loadData runs on the main thread here, after the background sync has returned.
            if (succeeded) {
                loadData();
            } else {
                Toast.makeText(getActivity(), this.result, Toast.LENGTH_LONG).show();
            }

            dismissProgressDialog();
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
            long timeLastUpdate = sp.getLong("time_wd_update", 0);
            long now = System.currentTimeMillis();
            long diff = now - timeLastUpdate;
            long diff_in_sec = diff / 1000;
            // Refresh the home screen widgets at most once every five minutes
            if (diff_in_sec >= 300) {
                SharedPreferences.Editor editor = sp.edit();
                editor.putLong("time_wd_update", now);
                // The new time is stored with commit, which writes synchronously, before the
                // broadcasts are sent.
                editor.commit();
                // The update broadcast is sent explicitly to this provider and carries every
                // placed widget id. The array is empty when none are placed.
                Intent updIntent = new Intent(getActivity(), MyWidgetProvider.class);
                updIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                int[] ids = AppWidgetManager.getInstance(getActivity()).getAppWidgetIds(new ComponentName(getActivity(), MyWidgetProvider.class));
                updIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
                getActivity().sendBroadcast(updIntent);

                // The icon widget provider receives its own update broadcast with its own widget
                // ids.
                Intent updIntent2 = new Intent(getActivity(), MyWidgetIconProvider.class);
                updIntent2.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                int[] ids2 = AppWidgetManager.getInstance(getActivity()).getAppWidgetIds(new ComponentName(getActivity(), MyWidgetIconProvider.class));
                updIntent2.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids2);
                getActivity().sendBroadcast(updIntent2);
            }

        }
    }

}
