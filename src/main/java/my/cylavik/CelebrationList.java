/*
 * Shows the people saved for one holiday as a sorted list and lets the user act on each row. When
 * the host activity is created, a background task deletes saved rows that no longer match a device
 * contact by both name and id, and then loadData reads the rows again. loadData sorts them, stores
 * their count and installs the adapter, and onResume reloads the same way. A long press loads that
 * contact's phones and emails into shared fields, fills the holiday's message template and offers
 * call, send, delete and delete-all actions through nested dialogs. Each database read or write
 * opens and closes a DBAdapter around it.
 */
package my.cylavik;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcelable;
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

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import my.cylavik.database.Database;
import my.cylavik.database.Preferences;
import my.cylavik.service.BirthdayBroadcastReceiver;
import my.cylavik.util.BirthdayComparator;
import my.cylavik.view.adapter.BirthdayArrayAdapter;
import my.cylavik.view.helper.BirthContact;
import my.cylavik.view.helper.BirthContactHelper;

/**
 * The fields state, phones and emails are shared between the lifecycle callbacks and the dialog
 * callbacks that loadData creates, so their values outlive any single callback.
 */
public class CelebrationList extends ListFragment{

    // Message code for loaded data
    private static final int MESSAGE_DATA_LOAD = 11;

    /**
     * Holiday name read from the arguments; it fills the $Event$ placeholder of message templates.
     */
    private String name_holiday;
    /**
     * Set in onActivityCreated; loadData and getTemplateByType use it on the UI thread, while
     * deleteContact and updateContacts fetch their own instance from the application context.
     */
    private DBAdapter db = null;
    // Set in onActivityCreated; the sync task works through it, since getActivity() is null once
    // a rotation has detached the fragment.
    private Context context;

    // mode
    private int currentMode = 0;

    /**
     * Holiday whose rows are listed: it selects rows in getAllHolidayForView, receives the row
     * count, and is the id passed to delete-all.
     */
    int id_holiday;
    int select;
    ListView listView;
    /**
     * Scroll position of the list, saved in onPause and before a single delete, and restored each
     * time loadData installs a new adapter.
     */
    Parcelable state;
    /**
     * Created by showProgressDialog on its first call and reused by later syncs.
     */
    ProgressDialog pDialog;

    /**
     * Refilled by takeContactData on each long press; the dialog callbacks read them later, so
     * they hold the numbers and addresses of the most recently pressed row.
     */
    private ArrayList<String> phones;
    private ArrayList<String> emails;

    /**
     * Reloads the list when run; it reaches views through loadData, so it has to run on the UI
     * thread.
     */
    final Runnable mUpdateResults = new Runnable() {
        public void run() {
            updateResultsInUi();
        }
    };

    /**
     * Stores the position under "position", which getPosition reads back with 0 as the default.
     */
    public static CelebrationList newInstance(int position) {
        CelebrationList fragment = new CelebrationList();

        final Bundle args = new Bundle();
        args.putInt("position", position);
        fragment.setArguments(args);

        return fragment;
    }

    int getPosition() {
        return getArguments().getInt("position", 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bdlist, container, false);
        // getInt gives 0 when "id_holiday" is absent from the Bundle.
        id_holiday = getArguments().getInt("id_holiday");
        name_holiday = getArguments().getString("name");
        // ListFragment shows the view with android.R.id.empty while the list has no rows, so this
        // text is what an empty holiday displays.
        TextView textView = (TextView)view.findViewById(android.R.id.empty);
        textView.setText(getString(R.string.add_data));

        return view;
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        // The reminder receiver is restarted only when the preference turns the service on.
        Preferences p = Preferences.getInstance(getActivity());
        if (p.getActivateService()) {
            BirthdayBroadcastReceiver.restart(getActivity());
        }
        db = DBAdapter.getInstance(getActivity());
        context = getActivity().getApplicationContext();
        // A sync starts on every creation of the activity, rotation included, and its
        // onPostExecute then calls loadData.
        syncContacts();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume so that changes made while the fragment was paused appear.
        loadData();
    }

    @Override
    public void onPause() {
        // listView is assigned in loadData, which onResume has already run before any pause.
        state = listView.onSaveInstanceState();
        super.onPause();
    }

    /**
     * The steps run in order: the progress dialog on the UI thread, the contact cleanup on a
     * worker thread, then the reload and the dismissal back on the UI thread.
     */
    public class syncDataLoad extends AsyncTask<Void, Void, Void> {

        /**
         * getString needs an attached fragment, so the task must be built while attached, as
         * syncContacts does from onActivityCreated.
         */
        private String result = getString(R.string.no_data);
        private boolean success;

        @Override
        protected void onPreExecute() {
            showProgressDialog();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            updateContacts();
            success = true;
            return null;
        }

        @Override
        protected void onPostExecute(Void voids) {
            if (getActivity() == null || getActivity().isFinishing()) {
                // The activity has already gone. There is nothing we can do here.
                return;
            }
            // success chooses between rebuilding the list and showing the no-data toast.
            if (success) {
                loadData();
            } else {
                Toast.makeText(getActivity(), result, Toast.LENGTH_LONG).show();
            }
            // Dismissed in both branches, after the list has been rebuilt.
            dismissProgressDialog();
        }
    }
    
    private void syncContacts() {
        // An AsyncTask instance can be executed only once, so each sync builds a new one.
        syncDataLoad task = new syncDataLoad();
        task.execute();
    }
    /**
     * Rows carry their ids in hidden TextViews. In mode 0 the press opens ChildActivity in view
     * mode for the row's contact; otherwise it toggles the row's checkbox.
     */
    public void onListItemClick(ListView l, View v, int position, long id) {

        TextView rowId_txt = (TextView)v.findViewById(R.id.rowId);
        TextView contactId_txt = (TextView)v.findViewById(R.id.contactId);
        TextView nameLabel_txt = (TextView)v.findViewById(R.id.txtName);
        CheckBox ch = (CheckBox) v.findViewById(R.id.chkReminder);

        if(currentMode == 0 ) {
            Intent child_intent = new Intent(getActivity(),ChildActivity.class);
            child_intent.putExtra("action", "view");
            child_intent.putExtra("_id",0);
            // The contact id text must be a decimal integer, or Integer.valueOf throws
            // NumberFormatException.
            child_intent.putExtra("contact_id",Integer.valueOf((String) contactId_txt.getText()));
            child_intent.putExtra("name",String.valueOf(nameLabel_txt.getText()));
            child_intent.putExtra("selectItem",3);
            startActivity(child_intent);
        }else {
            ch.toggle();

            // Show the sync icon only for checked rows
            ImageView syncIcon = (ImageView) v.findViewById(R.id.syncIcon);
            if(ch.isChecked()){
                syncIcon.setVisibility(View.VISIBLE);
            }else{
                syncIcon.setVisibility(View.INVISIBLE);
            }
        }

    }

    private void updateResultsInUi() {
        loadData();
    }

    /**
     * Reads all rows of the holiday, sorts them with BirthdayComparator, writes the count back
     * with updateHolidayCount and installs a new BirthdayArrayAdapter together with the long-press
     * menu. It calls setListAdapter, so it runs on the UI thread.
     */
    private void loadData() {

        db.open();
        Cursor cursor = db.getAllHolidayForView(id_holiday);

        ArrayList<BirthdayBean> birthdayBeans = new ArrayList<BirthdayBean>();
        while (cursor.moveToNext()) {
            BirthdayBean birthdayBean = new BirthdayBean();
            birthdayBean.setRowId(cursor.getLong(cursor.getColumnIndex("_id")));
            birthdayBean.setName(cursor.getString(cursor.getColumnIndex("name")));
            birthdayBean.setContactId(cursor.getLong(cursor.getColumnIndex("contact_id")));
            // Every row loaded here is marked with reminder 1.
            birthdayBean.setReminder(1);
            birthdayBeans.add(birthdayBean);
        }
        cursor.close();
        BirthdayBean[] birthdayBeansArray = new BirthdayBean[birthdayBeans.size()];
        BirthdayBean[] sortedBeans = birthdayBeans.toArray(birthdayBeansArray);
        Arrays.sort(sortedBeans, new BirthdayComparator());

        // The Message only carries the sorted array and the MESSAGE_DATA_LOAD code to the block
        // below within this same call; it is not sent to a Handler.
        Message mtomsg = Message.obtain();
        mtomsg.arg1 = MESSAGE_DATA_LOAD;
        mtomsg.obj = sortedBeans;
        // The count is the number of rows read, so an empty holiday stores 0.
        int nps = birthdayBeans.size();
        Log.i("Birthdays","Label0:"+nps);
        db.updateHolidayCount(id_holiday,nps);
        db.close();

        if (mtomsg.arg1 == MESSAGE_DATA_LOAD) {
            // show data
            setListAdapter(new BirthdayArrayAdapter(getActivity(), R.layout.view_list_item, (BirthdayBean[])mtomsg.obj,4));
            listView = getListView();
            // Restoring after setListAdapter keeps the scroll position across reloads and pauses.
            if(state != null) {
                listView.onRestoreInstanceState(state);
            }
            // Returning true from this listener consumes the long press, so no ordinary click
            // follows it.
            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

                public boolean onItemLongClick(AdapterView<?> parent, View v, int pos, long id) {
                    TextView rowId_Txt = (TextView)v.findViewById(R.id.rowId);
                    TextView contactId_txt = (TextView)v.findViewById(R.id.contactId);
                    TextView type_txt = (TextView)v.findViewById(R.id.evTypeId);
                    TextView nameLabel_txt = (TextView)v.findViewById(R.id.txtName);
                    TextView age_txt = (TextView)v.findViewById(R.id.age);

                    final Calendar c = Calendar.getInstance();
                    // Today's date, formatted in the short style of the device locale, fills
                    // $Date$ in the template.
                    DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT, v.getResources().getConfiguration().locale);
                    final String currentDateString = df.format(c.getTime());
                    // Must run before the menu is built: it refills phones and emails, and phones
                    // decides whether the phone entry is offered.
                    takeContactData((String) contactId_txt.getText());
                    // The row's event type picks the template, and name, date, age text and
                    // holiday name fill its placeholders; template[1] is the body and template[2]
                    // the subject.
                    final String[] template = getTemplateByType(Integer.valueOf((String) type_txt.getText()),(String) nameLabel_txt.getText(),currentDateString,(String) age_txt.getText(),name_holiday);
                    final ArrayList<String> items = new ArrayList<String>();
                    // Menu order is phone, send, delete, delete all, and the phone entry is
                    // present only when the contact has a number.
                    if(phones.size() >0) {
                        items.add(getString(R.string.contextMenu_phoneWish));
                    }
                    items.add(getString(R.string.contextMenu_sendWish));
                    items.add(getString(R.string.contextMenu_delete));
                    items.add(getString(R.string.menu_delall));

                    ArrayAdapter<String> adapter5 = new ArrayAdapter<String>(getActivity(),
                                                                             android.R.layout.select_dialog_item, items);
                    AlertDialog.Builder dialog5 = new AlertDialog.Builder(getActivity());
                    dialog5.setAdapter(adapter5, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int item) {
                            // Without phones the "phone wish" entry is missing, so shift the index
                            if(phones.size() == 0) {
                                // Example: with no phones, tapping "delete" at index 1 becomes
                                // case 2, the same case it has when all four entries show.
                                item = item + 1;
                            }
                            switch (item) {
                                case 0:
                                    // The dialog lists numbers in the order takeContactData found
                                    // them, so the tapped index i maps straight to phones.get(i).
                                    ArrayList<String> phonesList = new ArrayList<String>();
                                    for (int i = 0; i < phones.size(); i++) {
                                        phonesList.add(phones.get(i));
                                    }
                                    ArrayAdapter<String> adapterPhone = new ArrayAdapter<String>(getActivity(),
                                                                                                 android.R.layout.select_dialog_item, phonesList);
                                    AlertDialog.Builder dialog1 = new AlertDialog.Builder(getActivity());
                                    dialog1.setAdapter(adapterPhone, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            // ACTION_DIAL opens the dialer with the number filled
                                            // in; it does not place the call.
                                            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phones.get(i), null));
                                            startActivity(intent);

                                        }
                                    });
                                    AlertDialog alert = dialog1.create();
                                    alert.show();
                                    break;
                                case 1:
                                    // With neither phones nor emails there is nothing to pick, so
                                    // the generic share sheet opens at once.
                                    boolean nothing = (phones.size() == 0) & (emails.size() == 0);
                                    if (nothing) {
                                        shareIt(getActivity(), template[1], template[2]);
                                    } else {
                                        // This menu's entries vary with the contact's data, so the
                                        // click is matched by label text rather than by index.
                                        final ArrayList<String> items = new ArrayList<String>();
                                        if (phones.size() > 0) {
                                            items.add(getString(R.string.contextMenu_smsWish));
                                        }
                                        if (emails.size() > 0) {
                                            items.add(getString(R.string.contextMenu_emailWish));
                                        }
                                        items.add(getString(R.string.contextMenu_otherWish));

                                        ArrayAdapter<String> adapter5 = new ArrayAdapter<String>(getActivity(),
                                                                                                 android.R.layout.select_dialog_item, items);
                                        AlertDialog.Builder dialog5 = new AlertDialog.Builder(getActivity());
                                        dialog5.setAdapter(adapter5, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int item) {
                                                if (items.get(item).equals(getString(R.string.contextMenu_smsWish))) {
                                                    ArrayList<String> phonesList = new ArrayList<String>();
                                                    for (int i = 0; i < phones.size(); i++) {
                                                        phonesList.add(phones.get(i));
                                                    }
                                                    ArrayAdapter<String> adapterPhone = new ArrayAdapter<String>(getActivity(),
                                                                                                                 android.R.layout.select_dialog_item, phonesList);
                                                    AlertDialog.Builder dialog1 = new AlertDialog.Builder(getActivity());
                                                    dialog1.setAdapter(adapterPhone, new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialogInterface, int i) {

                                                            Uri uri = Uri.parse("smsto:" + phones.get(i));

                                                            Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
                                                            // sms_body pre-fills the message with the template
                                                            // body.
                                                            intent.putExtra("sms_body", template[1]);
                                                            startActivity(intent);
                                                        }
                                                    });
                                                    AlertDialog alert = dialog1.create();
                                                    alert.show();
                                                } else if (items.get(item).equals(getString(R.string.contextMenu_emailWish))) {
                                                    ArrayList<String> emailsList = new ArrayList<String>();
                                                    for (int i = 0; i < emails.size(); i++) {
                                                        emailsList.add(emails.get(i));
                                                    }
                                                    ArrayAdapter<String> adapterEmail = new ArrayAdapter<String>(getActivity(),
                                                                                                                 android.R.layout.select_dialog_item, emailsList);
                                                    AlertDialog.Builder dialog1 = new AlertDialog.Builder(getActivity());
                                                    dialog1.setAdapter(adapterEmail, new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialogInterface, int i) {

                                                            // The mailto address selects the recipient, and the
                                                            // template's subject and body pre-fill the mail in
                                                            // whichever app is chosen.
                                                            Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                                                                    "mailto", emails.get(i), null));
                                                            emailIntent.putExtra(Intent.EXTRA_SUBJECT, template[2]);
                                                            emailIntent.putExtra(Intent.EXTRA_TEXT, template[1]);
                                                            startActivity(Intent.createChooser(emailIntent, "Send email..."));

                                                        }
                                                    });
                                                    AlertDialog alert = dialog1.create();
                                                    alert.show();
                                                } else {
                                                    // The last entry shares through any app that accepts
                                                    // plain text.
                                                    shareIt(getActivity(), template[1], template[2]);
                                                }
                                            }


                                        });
                                        AlertDialog alert5 = dialog5.create();
                                        alert5.show();
                                    }
                                    break;
                                case 2:
                                    // Deletes one row by its database id, then saves the scroll
                                    // position so the reload lands in the same place.
                                    deleteContact(Integer.valueOf((String) rowId_Txt.getText()), 1);
                                    state = listView.onSaveInstanceState();
                                    loadData();
                                    break;
                                case 3:
                                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                    // Delete-all asks first; the dialog can't be dismissed without
                                    // a choice, and only yes deletes.
                                    builder.setMessage(R.string.delall)
                                            .setCancelable(false)
                                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
                                            {
                                                public void onClick(DialogInterface dialog, int id)
                                                {
                                                    // Passes the holiday id rather than a row id, with 2
                                                    // as the second argument, then reloads the emptied
                                                    // list.
                                                    deleteContact(id_holiday, 2);
                                                    loadData();
                                                    return;
                                                }
                                            })
                                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
                                            {
                                                public void onClick(DialogInterface dialog, int id)
                                                {
                                                }
                                            });
                                    AlertDialog delall = builder.create();
                                    delall.setTitle(R.string.menu_delall);
                                    delall.show();

                                    break;

                            }
                        }
                    });

                    AlertDialog alert5 = dialog5.create();
                    alert5.show();

                    return true;
                }
            });

        }

    }


    /**
     * Takes its own DBAdapter from the application context, so it does not depend on getActivity()
     * and can be called from the sync task's worker thread; each call opens and closes the
     * database once.
     */
    protected void deleteContact(int id,int item) {
        DBAdapter db = DBAdapter.getInstance(context);
        db.open();
        db.deleteEntry(id,item);
        db.close();
    }

    /**
     * Runs on the sync task's background thread. It drops saved rows that match no device contact
     * by both name and id. Example: a row "Ann" with contact_id 7, while the contacts hold "Ann"
     * only with id 9, is deleted; two contacts "Ann" with ids 7 and 9 keep both their rows.
     */
    private void updateContacts() {
        // Contact's loading...
        Database database = new Database(context.getContentResolver());
        // Reads the device contacts through Database and pairs them into BirthContact objects for
        // the name and id checks below.
        Cursor contactsCursor = database.getAllContacts(0);
        List<BirthContact> birthContacts = BirthContactHelper.createBirthContactList(contactsCursor);

        // Data load
        DBAdapter db = DBAdapter.getInstance(context);
        db.open();
        // Same read and sort as in loadData, but reached through the application context so it can
        // run off the UI thread.
        Cursor cursor = db.getAllHolidayForView(id_holiday);

        ArrayList<BirthdayBean> birthdayBeans = new ArrayList<BirthdayBean>();
        while (cursor.moveToNext()) {
            BirthdayBean birthdayBean = new BirthdayBean();
            birthdayBean.setRowId(cursor.getLong(cursor.getColumnIndex("_id")));
            birthdayBean.setName(cursor.getString(cursor.getColumnIndex("name")));
            birthdayBean.setContactId(cursor.getLong(cursor.getColumnIndex("contact_id")));
            birthdayBean.setReminder(1);
            birthdayBeans.add(birthdayBean);
        }
        cursor.close();
        BirthdayBean[] birthdayBeansArray = new BirthdayBean[birthdayBeans.size()];
        BirthdayBean[] sortedBeans = birthdayBeans.toArray(birthdayBeansArray);
        Arrays.sort(sortedBeans, new BirthdayComparator());

        // Closed before the deletion loop, since deleteContact opens and closes the database for
        // each row it removes.
        db.close();

        // Remove entries whose contact no longer exists or has a different id
        BirthdayBean birthdayBean;
        // This walks sortedBeans. birthdayBeans has the same length, so the bound matches.
        for (int i=0;i<birthdayBeans.size();i++) {
            birthdayBean = sortedBeans[i];
            String birthdayContactName = birthdayBean.getName();
            boolean found = false;
            // The scan does not stop at a match; found needs just one contact with the same name
            // and id.
            for (BirthContact birthContact: birthContacts) {
                String contactName = birthContact.getContact().getName();
                int contactId = birthContact.getContact().getId();
                if (contactName.equals(birthdayContactName) && contactId == birthdayBean.getContactId()) {
                    found = true;
                }
            }

            if (!found) {
                // The row id is narrowed from long to int for deleteContact.
                deleteContact((int) birthdayBean.getRowId(),1);
            }
        }

    }

    /**
     * True for a network that is connected or still connecting; false when there is no active
     * network.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting())
        {
            return true;
        }
        return false;
    }

    /**
     * Built on first use and reused; the user can't cancel it, so only dismissProgressDialog
     * closes it.
     */
    private void showProgressDialog()
    {
        if (pDialog == null)
        {
            pDialog = new ProgressDialog(getActivity());
            pDialog.setMessage(getString(R.string.making));
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
        }

        pDialog.show();
    }

    private void dismissProgressDialog()
    {
        // Checking isShowing lets both onPostExecute and onDestroy call this without dismissing
        // twice.
        if (pDialog != null && pDialog.isShowing())
            pDialog.dismiss();
    }

    @Override
    public void onDestroy() {
        // Dismissed here so the dialog isn't left on screen when the fragment is destroyed during
        // a sync.
        dismissProgressDialog();
        super.onDestroy();
    }

    /**
     * Replaces phones and emails with fresh lists, then fills them from the contacts provider for
     * one contact id; if no contact has that id, both stay empty.
     */
    private void takeContactData(String contactId) {
        phones = new ArrayList<String>();
        emails = new ArrayList<String>();
        ContentResolver cr = getActivity().getContentResolver();
        Cursor cursor =  cr.query(ContactsContract.Contacts.CONTENT_URI, null,
                                  ContactsContract.Contacts._ID + " = ?",
                                  new String[]{contactId},
                                  null);

        if (cursor != null) {
            if(cursor.moveToFirst()) {
                // HAS_PHONE_NUMBER is read as text and parsed, and only a positive value runs the
                // phone query.
                String hasPhone = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));

                if (Integer.parseInt(hasPhone) > 0) {
                    //Query phone numbers
                    Cursor phones = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                                             ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{contactId}, null);
                    // The cursor here shares the field's name, phones, which is why numbers are
                    // added through this.phones.
                    while (phones.moveToNext()) {
                        String phoneNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        String phoneType = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));

                        // The type label only feeds the debug log line.
                        String idName = (String) ContactsContract.CommonDataKinds.Phone.getTypeLabel(getActivity().getResources(), Integer.parseInt(phoneType), "");
                        this.phones.add(phoneNumber);
                        Log.d("TAG", idName + " phone: " + phoneNumber);
                    }
                    phones.close();
                }
                //Query and loop for every email
                Cursor emails = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
                                         ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
                                         new String[]{contactId}, null);

                // Emails are read whether or not the contact has a phone; emails here is the local
                // cursor and this.emails the field.
                while (emails.moveToNext()) {
                    String idEmail = emails.getString(emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                    int emailType = emails.getInt(emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE));
                    String idName = (String) ContactsContract.CommonDataKinds.Email.getTypeLabel(getActivity().getResources(), emailType, "");
                    this.emails.add(idEmail);
                    Log.d("TAG", idName + " email: " + idEmail);
                }

                emails.close();
            }
            cursor.close();
        }
    }

    /**
     * Builds one plain-text ACTION_SEND intent per app that handles it, each pinned to its package
     * so the text can differ per target. The first becomes the chooser's main intent and the rest
     * go in EXTRA_INITIAL_INTENTS. At least one such app must exist, or remove(0) throws
     * IndexOutOfBoundsException.
     */
    public void shareIt(Context context, String mess, String subject) {
        List<Intent> targetShareIntents = new ArrayList<Intent>();
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        List<ResolveInfo> resInfos = context.getPackageManager().queryIntentActivities(shareIntent, 0);
        for (ResolveInfo resInfo : resInfos) {
            String packageName = resInfo.activityInfo.packageName;
            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            // For the one package compared here, the body gets the app's store page appended after
            // a comma.
            if(TextUtils.equals(packageName, "com.facebook.katana"))
            {
                intent.putExtra(Intent.EXTRA_TEXT, mess+", https://play.google.com/store/apps/details?id=my.cylavik");
            }else {
                intent.putExtra(Intent.EXTRA_TEXT, mess);
            }
            intent.setPackage(packageName);
            targetShareIntents.add(intent);
        }
        Intent chooserIntent = Intent.createChooser(targetShareIntents.remove(0), getString(R.string.share_app));
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetShareIntents.toArray(new Parcelable[]{}));
        startActivity(chooserIntent);
    }

    /**
     * Returns {status, body, subject}: "OK" with placeholders filled when the type has an active
     * template, otherwise "No Template" and two empty strings. Example: body "Happy $Age$,
     * $Name$!" with name Ann and age 30 gives "Happy 30, Ann!".
     */
    public String[] getTemplateByType(int type, String name,String Date, String Age, String Event) {
        String[] resArr = {"No Template","",""};
        db.open();
        Cursor cursor = db.getTemplateByType(type);
        boolean isFirst = cursor != null & cursor.moveToFirst();
        if (isFirst) {
            resArr[0] = "OK";
            cursor.getInt(cursor.getColumnIndex("_id"));
            cursor.getInt(cursor.getColumnIndex("type"));
            resArr[1] = cursor.getString(cursor.getColumnIndex("template"));
            resArr[2] = cursor.getString(cursor.getColumnIndex("subject"));
            cursor.getString(cursor.getColumnIndex("language"));
            // An inactive template gives the same result as a missing one.
            if (cursor.getInt(cursor.getColumnIndex("active"))==0){
                resArr[0] = "No Template";
                resArr[1] = "";
                resArr[2] = "";
            }else{
                // String.replace swaps every occurrence, so a placeholder used twice is filled
                // both times.
                resArr[1] = resArr[1].replace("$Name$",name);
                resArr[1] = resArr[1].replace("$Date$",Date);
                resArr[1] = resArr[1].replace("$Age$",Age);
                resArr[1] = resArr[1].replace("$Event$",Event);
                resArr[2] = resArr[2].replace("$Name$",name);
                resArr[2] = resArr[2].replace("$Date$",Date);
                resArr[2] = resArr[2].replace("$Age$",Age);
                resArr[2] = resArr[2].replace("$Event$",Event);
            }
        }
        cursor.close();
        db.close();
        return resArr;
    }

}
