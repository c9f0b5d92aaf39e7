/*
 * Shows the contact events found by a manual contacts sync, lets the user tick which ones to keep,
 * and writes the ticked ones into the local DBAdapter database. onCreate checks the contacts
 * permission and either starts the sync or asks for permission, in which case
 * onRequestPermissionsResult starts it once granted. The syncDataLoad task runs ManualSyncService
 * off the main thread, then loadData builds mainDataList and the list adapter on the main thread.
 * The save menu item reads mainDataList, so there is something to save only after a successful
 * load. After each load attempt the home-screen widgets of two providers are asked to refresh, at
 * most once per 300 seconds, using a timestamp kept in default shared preferences.
 */
package my.cylavik;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Arrays;

import my.cylavik.database.ManualSyncService;
import my.cylavik.util.BirthdayComparator;
import my.cylavik.util.LocaleHelper;
import my.cylavik.util.PermissionUtils;
import my.cylavik.view.adapter.BirthdayArrayAdapter;
import my.cylavik.widget.MyWidgetIconProvider;
import my.cylavik.widget.MyWidgetProvider;

public class SyncActivity extends AppCompatActivity {
    /**
     * Tag placed in arg1 of the Message built in loadData; loadData checks it right away, so the
     * message is only read back there and never handed to a handler.
     */
    private final static int MESSAGE_DATA_LOAD = 11;
    ProgressDialog pDialog;
    private DBAdapter db = null;
    ListView listView;
    TextView emptyText;
    private int currentMode=0;
    Parcelable state;
    /**
     * Entries currently shown in the list. loadData replaces it on every call and the save action
     * reads it, so it stays empty until a sync returns data.
     */
    private ArrayList<BirthdayBean> mainDataList = new ArrayList<>();
    /**
     * Found and wired only after a successful sync, so it is null before that.
     */
    private CheckBox checkAll;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Resources for this activity come from the context returned by LocaleHelper.onAttach,
        // which is how the app's chosen locale takes effect here.
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.bdlist);

        // Permissions are requested only when neither contacts permission is held
        final boolean check;
        // The single | runs both checks. Holding either contacts permission is enough to skip the
        // request.
        check = (PermissionUtils.hasPermission(this, Manifest.permission.READ_CONTACTS)
                | PermissionUtils.hasPermission(this, Manifest.permission.WRITE_CONTACTS));

        if (!check){
            PermissionUtils.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS},
                    BirthdayActivity.RC_CONTACTS_PERM);
        }else {
            // With permission already held the sync starts at once; otherwise it starts from
            // onRequestPermissionsResult after the user grants it.
            syncBirthdays();
        }
    }

    private void syncBirthdays() {
        // An AsyncTask can run only once, so each sync creates a new task.
        new syncDataLoad().execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The add item doubles as the save/import button on this screen, and the options and
        // search items are hidden.
        menu.findItem(R.id.action_plus).setVisible(true);
        menu.findItem(R.id.action_plus).setIcon(R.drawable.save_import);
        menu.findItem(R.id.action_opt).setVisible(false);
        menu.findItem(R.id.search).setVisible(false);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_plus: {
                // Saving is offered only when the last load produced entries; otherwise a toast
                // explains there is no data.
                if (mainDataList != null & mainDataList.size() > 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(SyncActivity.this);
                    builder.setMessage(R.string.save_import)
                            .setCancelable(false)
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    BirthdayBean[] data = new BirthdayBean[mainDataList.size()];
                                    data = mainDataList.toArray(data);
                                    db = DBAdapter.getInstance(SyncActivity.this);
                                    db.open();
                                    // data is copied from mainDataList just above, so both have
                                    // the same size and the index stays in range.
                                    for (int i = 0; i < mainDataList.size(); i++) {
                                        BirthdayBean req = data[i];
                                        Log.d("responseAdd ", req.getName() + " | " + req.getBirthday() + " | "
                                                + req.getEventType() + " | " + req.getContactId() + " | " + req.isIschecked());
                                        // Only rows the user left checked are written. Contact id
                                        // and row id are narrowed from long to int for
                                        // syncEntries.
                                        if (req.isIschecked()) {
                                            db.syncEntries(req.getName(), (int) req.getContactId(), 0, req.getBirthday(),
                                                    1, req.getEventType(), (int) req.getRowId(), req.getEventLabel(), 0);
                                        }
                                    }
                                    db.close();
                                    // Closing the screen after saving means the same list cannot
                                    // be saved a second time.
                                    finish();
                                }
                            })
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                // Cancel only dismisses the dialog and the list stays as it was.
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();

                } else {
                    Toast.makeText(SyncActivity.this, getString(R.string.no_data), Toast.LENGTH_LONG).show();
                }
                return true;
            }
            case android.R.id.home: {
                onBackPressed();
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public class syncDataLoad extends AsyncTask<Void, Void, Void> {
        /**
         * Becomes true only when the sync returned at least one entry. It stays false when import
         * is disabled in preferences, or when the sync returns null or an empty list.
         */
        private boolean success = false;
        /**
         * Resolved when the task is built, on the main thread; it is the toast text shown whenever
         * success is false.
         */
        private String result = getString(R.string.no_data);
        private ArrayList<BirthdayBean> newDataList = new ArrayList<>();
        @Override
        protected void onPreExecute() {
            // Runs on the main thread before doInBackground, so the non-cancelable progress dialog
            // covers the whole sync.
            showProgressDialog();
        }

        @Override
        protected Void doInBackground(Void... param) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SyncActivity.this);
            // The "contactsImport" preference defaults to true. When it is false nothing is synced
            // and the no-data toast appears.
            if (prefs.getBoolean("contactsImport", true)) {
                newDataList = ManualSyncService.syncService(SyncActivity.this);
                if (newDataList != null) {
                    if (newDataList.size() > 0) {
                        success = true;
                    } else {
                        success = false;
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            // If the activity is already closing, both the list update and the widget refresh are
            // skipped.
            if (isFinishing()) {
                return;
            }
            if (success) {
                // The first display shows every entry unchecked.
                loadData(newDataList, false);
                checkAll = findViewById(R.id.checkAll);
                checkAll.setVisibility(View.VISIBLE);
                checkAll.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Each click rebuilds the whole list from the same beans, setting every
                        // entry to the box's new state.
                        loadData(newDataList, checkAll.isChecked());
                    }
                });
            } else {
                Toast.makeText(SyncActivity.this, result, Toast.LENGTH_LONG).show();
            }
            // Reached on both branches, so the dialog closes whether or not data was found.
            dismissProgressDialog();
            SharedPreferences prefs = PreferenceManager
                    .getDefaultSharedPreferences(SyncActivity.this);
            long last = prefs.getLong("time_wd_update", 0);
            long now = System.currentTimeMillis();
            // Seconds since the last widget refresh. A missing timestamp reads as 0, so the first
            // run always refreshes. Example: last = 1,000,000 ms and now = 1,200,000 ms gives 200
            // s, so nothing is sent.
            long passed = (now - last) / 1000;
            // Widgets are refreshed at most once every 5 minutes
            if (passed >= 300) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putLong("time_wd_update", now);
                // commit writes synchronously, so the new timestamp is stored before the
                // broadcasts go out.
                editor.commit();
                // Explicit update broadcasts, one per provider, each carrying that provider's
                // current widget ids, using the same action AppWidgetManager uses for its own
                // updates.
                Intent updateIntent1 = new Intent(SyncActivity.this, MyWidgetProvider.class);
                updateIntent1.setAction("android.appwidget.action.APPWIDGET_UPDATE");
                updateIntent1.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,
                        AppWidgetManager.getInstance(SyncActivity.this).getAppWidgetIds(new ComponentName(SyncActivity.this, MyWidgetProvider.class)));
                sendBroadcast(updateIntent1);
                Intent updateIntent2 = new Intent(SyncActivity.this, MyWidgetIconProvider.class);
                updateIntent2.setAction("android.appwidget.action.APPWIDGET_UPDATE");
                updateIntent2.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,
                        AppWidgetManager.getInstance(SyncActivity.this).getAppWidgetIds(new ComponentName(SyncActivity.this, MyWidgetIconProvider.class)));
                sendBroadcast(updateIntent2);
            }
        }
    }

    /**
     * Rebuilds mainDataList from the given beans, filtered by the shared Constants.search_name. It
     * then sorts an array copy and installs a new adapter over it. The beans are the task's own
     * objects, so their checked flags are changed in place.
     */
    private void loadData(ArrayList<BirthdayBean> newDataList, boolean isChecked) {
        BirthdayBean eventData[];
        mainDataList = new ArrayList<>();
        // With no search text every entry is kept, and its checked flag is set to the isChecked
        // argument.
        if (Constants.search_name.length() == 0) {
            for (BirthdayBean aNewDataList : newDataList) {
                aNewDataList.setIschecked(isChecked);
                mainDataList.add(aNewDataList);
            }
        } else {
            for (BirthdayBean aNewDataList : newDataList) {
                // The bean's name is lowercased but the search text is used as stored. Matching
                // entries are always marked checked, whatever isChecked says.
                if (aNewDataList.getName().toLowerCase().contains(Constants.search_name) || Constants.search_name.length() == 0) {
                    aNewDataList.setIschecked(true);
                    mainDataList.add(aNewDataList);
                }
            }
        }
        eventData = new BirthdayBean[mainDataList.size()];
        eventData = mainDataList.toArray(eventData);
        // Only the adapter's array is sorted; mainDataList keeps the sync order, which the save
        // loop does not depend on.
        Arrays.sort(eventData, new BirthdayComparator());
        Message msg_data = Message.obtain();
        msg_data.arg1 = MESSAGE_DATA_LOAD;
        msg_data.obj = eventData;

        if (msg_data.arg1 == MESSAGE_DATA_LOAD) {
            BirthdayArrayAdapter adapter = new BirthdayArrayAdapter(SyncActivity.this, R.layout.view_list_item, (BirthdayBean[]) msg_data.obj, 3);
            adapter.setMode(1);
            listView = findViewById(android.R.id.list);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    CheckBox chkReminder = view.findViewById(R.id.chkReminder);
                }
            });
        }
    }

    /**
     * The dialog is created once, on first use, and reused for later syncs.
     */
    private void showProgressDialog() {
        if (pDialog == null) {
            pDialog = new ProgressDialog(this);
            pDialog.setMessage(getString(R.string.making));
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
        }
        pDialog.show();
        Log.d(null, "Setup begin.");
    }

    private void dismissProgressDialog() {
        // Guarded so the call does nothing when the dialog was never created or is already closed.
        if (pDialog != null && pDialog.isShowing()) {
            pDialog.dismiss();
        }
    }

    @Override
    public void onDestroy() {
        // Closing the dialog here keeps its window from staying attached to a destroyed activity.
        dismissProgressDialog();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
        boolean permissionGranted = false;
        // Only the contacts request code is handled; any other code falls through to the denial
        // dialog.
        if (requestCode == BirthdayActivity.RC_CONTACTS_PERM) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);

            // Only the first result is checked, which is READ_CONTACTS in the order the request
            // uses.
            if ((grantResults.length != 0) && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                permissionGranted = true;
            }
        }

        if (permissionGranted) {
            syncBirthdays();
        } else {
            // Shown on denial: OK closes the screen, and Cancel either sends the user to settings
            // or asks again.
            new AlertDialog.Builder(this)
                    .setTitle(R.string.app_name)
                    .setCancelable(false)
                    .setMessage(getString(R.string.no_need_permission_F).replace("$Permission$", PermissionUtils.getPermissionLabel(Manifest.permission.READ_CONTACTS, getPackageManager())))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // When the system will not show a rationale for either permission, the
                            // user is sent to the app settings page and the screen is left.
                            if (!PermissionUtils.shouldShowRational(SyncActivity.this, Manifest.permission.READ_CONTACTS)) {
                                PermissionUtils.goToAppSettings(SyncActivity.this);
                                onBackPressed();
                            } else if (!PermissionUtils.shouldShowRational(SyncActivity.this, Manifest.permission.WRITE_CONTACTS)) {
                                PermissionUtils.goToAppSettings(SyncActivity.this);
                                onBackPressed();
                            } else {
                                final boolean read = PermissionUtils.hasPermission(SyncActivity.this, Manifest.permission.READ_CONTACTS)
                                        | PermissionUtils.hasPermission(SyncActivity.this, Manifest.permission.WRITE_CONTACTS);
                                // The request is repeated only if neither permission has been
                                // granted in the meantime.
                                if (!read) {
                                    PermissionUtils.requestPermissions(SyncActivity.this, new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS},
                                            BirthdayActivity.RC_CONTACTS_PERM);
                                }
                            }
                        }
                    })
                    .show();
        }
    }
}
