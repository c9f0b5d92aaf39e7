/*
 * Runs the app's main screen: it asks for contact access, opens a link or store page passed in the
 * intent, may show a rating prompt, moves an old external data folder into app storage once, may
 * start a weekly Drive backup, then builds the navigation drawer and shows the birthday list
 * fragment. Drawer clicks go through selectItem, which for list screens delays changing the shared
 * select field until SmoothActionBarDrawerToggle reports the drawer idle. The select field then
 * decides which fragment the search box and plus button build. A name added by hand goes from
 * addToAppDialog to showEditDialog to EditBirthdayDialog under request code 103, and
 * onActivityResult stores the result through addNewAppId.
 */
package my.cylavik;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import my.cylavik.backup.BackupFilesGDrive;
import my.cylavik.billing.util.AdShowFragment;
import my.cylavik.menu.MainMenu;
import my.cylavik.menu.MenuAdapter;
import my.cylavik.util.FiveStarsDialog;
import my.cylavik.util.InternetChecker;
import my.cylavik.util.LocaleHelper;
import my.cylavik.util.PermissionUtils;

public class BirthdayActivity extends AppCompatActivity {

    // Debug tag, for logging
    private static final String TAG = null;
    /**
     * Request code sent with the contact permission requests in onCreate and in the rationale
     * dialog; onRequestPermissionsResult matches on it to separate its own results from every
     * other request.
     */
    public static final int RC_CONTACTS_PERM = 20;
    private static final int RC_WRITE_SD_PERM = 21;

    static final String KEY_PATH = "img_path";
    static final String KEY_AUTH = "auth_for";
    static final String KEY_STATUS = "status";
    /**
     * Intent extra naming the starting screen code; onCreate reads it into select, and this
     * activity also sends it to ChildActivity with the values 1 and 4.
     */
    static final String KEY_SELECT = "selectItem";
    /**
     * Request code whose results onActivityResult drops at once, before looking at the result
     * code.
     */
    static final int CREATE_HOLIDAY = 2;
    static final int EDIT_HOLIDAY = 3;

    /**
     * Set by the first back press and cleared by a delayed task 2000 ms later; only a second press
     * inside that window lets the activity close.
     */
    private boolean doubleBackToExitPressedOnce;

    private FirebaseAnalytics mFirebaseAnalytics;

    // Members for navigation drawer
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    /**
     * Besides syncing the hamburger icon, this toggle holds one pending Runnable that selectItem
     * queues to run once the drawer stops moving.
     */
    private SmoothActionBarDrawerToggle mDrawerToggle;
    private CharSequence mTitle;
    /**
     * Drawer titles from resources; they are indexed by screen position when setting the toolbar
     * title, and their count is compared with ids in onResume to tell whether Memory Days was
     * shown.
     */
    private String[] mTitles;
    /**
     * One-based item numbers, as strings, for the rows actually shown in the drawer; when Memory
     * Days is hidden the number 3 is left out, so a row position no longer equals its title index.
     */
    private String[] ids;
    private SearchView mSearchView;
    /**
     * Current screen code: 0 birthdays, 1 holidays, 5 memory days. The search listener, the plus
     * button, onPrepareOptionsMenu and setTitle all branch on it.
     */
    int select;
    // ------
    static int sub_search;
    SharedPreferences prefs;
    boolean dark = false;
    /**
     * The dark_theme value seen at creation; onResume compares it with the current preference to
     * decide whether to restart.
     */
    private boolean nightMode = false;


    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context is wrapped by LocaleHelper before any resource is loaded, so every
        // string the activity reads comes from the chosen language.
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Because both sides are negated and joined with &, this is true only when both contact
        // permissions are missing; holding either one skips the request.
        boolean denyPerm = (!PermissionUtils.hasPermission(this, Manifest.permission.READ_CONTACTS) &
                !PermissionUtils.hasPermission(this, Manifest.permission.WRITE_CONTACTS));

        // The request also asks for external storage writing; the answer arrives in
        // onRequestPermissionsResult under RC_CONTACTS_PERM.
        if (denyPerm)
            PermissionUtils.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS,
                    Manifest.permission.WRITE_CONTACTS,Manifest.permission.WRITE_EXTERNAL_STORAGE}, RC_CONTACTS_PERM);

        setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Defaults to 0, the birthday list, when the intent carries no screen code.
        select = getIntent().getIntExtra(KEY_SELECT,0);

        // Open a link or a store page passed in the intent extras
        if (getIntent().getExtras() != null ) {
            if (getIntent().getStringExtra("LINK") != null) {
                String link = getIntent().getStringExtra("LINK");
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setData(Uri.parse(link));
                startActivity(intent);
                finish();
            }
            else if (getIntent().getStringExtra("PACKAGE") != null)  {
                //Get package by id
                String packageId = getIntent().getStringExtra("PACKAGE");
                // The package id is turned into a store page URL by the AboutDialog helper and
                // then opened the same way as a plain link.
                String link = AboutDialog.getGooglePlayStoreUrl(this,packageId);

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setData(Uri.parse(link));
                startActivity(intent);
                finish();
            }
        }

        // If internet available
        if(InternetChecker.check(this)) {
            new FiveStarsDialog(this, "feedback@mail.example")
                    .setRateText(getString(R.string.rate1) + "\n " + getString(R.string.app_name).toUpperCase()
                            + "\n\n " + getString(R.string.rate2))
                    .setStarColor(Color.parseColor("#fed136"))
                    .setPositiveButtonText(getString(R.string.yes))
                    .setNegativeButtonText(getString(R.string.rateRem))
                    .setNeverButtonText(getString(R.string.rateNo))
                    .showAfter();
        }

        // Move old external data directory into the app files directory
        boolean android11 = prefs.getBoolean("android11", false);
        // The android11 preference marks the move as done, so later launches skip it; without
        // storage write permission the move is not tried and waits for a later launch.
        if(!android11 && PermissionUtils.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

            String dPath = Environment.getExternalStorageDirectory().toString()+ "/myBirthdays/";
            File mDir = new File(dPath);

            // The old folder is zipped into birthdays.zip in the app's external files directory
            // and then unpacked there. Only when both steps succeed is the zip deleted, the old
            // folder removed and the flag set, so a failure leaves the old data untouched and the
            // move is retried on the next launch.
            if (mDir.exists() && mDir.isDirectory()) {
                // Create zip file
                File newDir = new File(this.getExternalFilesDir(null).getAbsolutePath() + File.separator + "birthdays.zip");
                boolean success = UpdateZipDb.zipFileAtPath(this, dPath, Uri.fromFile(newDir));

                if(success) {
                    // Restore zip file to new directory
                    success = UpdateZipDb.unzip(this.getExternalFilesDir(null).getAbsolutePath(), "birthdays.zip");
                    if(success) {
                        // Remove zip file
                        if (newDir.exists())
                            newDir.delete();

                        // remove old DB
                        if (mDir.isDirectory())
                            UpdateZipDb.deleteRecursive(mDir);

                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("android11", true);
                        // commit writes synchronously, so the flag is stored before the rest of
                        // onCreate continues.
                        editor.commit();
                    }
                }
            }
        }

        // Kept so onResume can detect a theme change made while another screen was open.
        nightMode = prefs.getBoolean("dark_theme", false);

        // --------------------- For Google Drive Backup API ---------------------------

        // Backup automatically 1 per week if enabled
        Boolean backup = prefs.getBoolean("backup_db_drive_auto", false);

        // A missing timestamp reads as 0, so the first check counts as a very long time since the
        // last backup.
        long time = prefs.getLong("time_drive_auto", 0); // return 0 if not exists
        long currentTime = System.currentTimeMillis();

        // Elapsed whole seconds since the last automatic backup. The threshold below is 60*60*24*7
        // = 604800 s, one week; a backup 3 days ago gives 259200, which is too soon.
        long value = (currentTime - time) / 1000;  // in seconds from last backup
        // Start the Google Drive backup
        if (backup & (value >= (60 * 60 * 24 * 7)) & isOnline()) {
            SharedPreferences.Editor editor = prefs.edit();
            // The timestamp is saved before the backup activity starts, so the next week is
            // counted from this attempt whether or not the backup succeeds.
            editor.putLong("time_drive_auto", currentTime);
            editor.commit();

            Intent i = new Intent(this, BackupFilesGDrive.class);
            i.setData(Uri.parse("noDialog"));
           startActivity(i);
        }

        mTitle = getTitle();
        mTitles = getResources().getStringArray(R.array.drawer_array);

        // Initializing
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.left_drawer);

        // Must run before MainMenu.Items is used below to size ids.
        MainMenu.LoadModel(this);

        Boolean show = prefs.getBoolean("memory_days",false);

        // Hide "Memory Days" unless enabled
        if(!show)
            ids = new String[MainMenu.Items.size() - 1];
        else ids = new String[MainMenu.Items.size()];

        // Fills ids with one-based numbers, skipping index 2 when Memory Days is hidden and
        // packing the rest with j. With five titles: hidden gives {"1","2","4","5"}, shown gives
        // {"1","2","3","4","5"}. The loop relies on mTitles having the same count as
        // MainMenu.Items.
        int j = 0;
        for (int i = 0; i < mTitles.length; i++) {
            if(!show) {
                if (i != 2) {
                    ids[j] = Integer.toString(i + 1);
                    j++;
                }
            }
            else ids[i] = Integer.toString(i + 1);
        }

        // The adapter gets ids rather than titles, so each row knows which menu item number it
        // shows.
        MenuAdapter adapter = new MenuAdapter(this, ids);

        mDrawerList.setAdapter(adapter);
        mDrawerList.setOnItemClickListener(new onNavigationItemSelected());
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        mDrawerToggle = new SmoothActionBarDrawerToggle(this, mDrawerLayout, toolbar,
                R.string.drawer_open, R.string.drawer_close);
        mDrawerLayout.addDrawerListener(mDrawerToggle);

        // The first fragment is added only on a fresh start; after recreation the fragment manager
        // restores the one that was showing.
        if (savedInstanceState == null)
            firstScreen();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "Destroying helper.");
    }

    @Override
    public void onResume() {
        super.onResume();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Restarts with the same intent when the theme or the Memory Days setting differs from
        // what was built in onCreate. ids.length == mTitles.length is true only when Memory Days
        // was shown; enabling it while ids has 4 of 5 titles gives false != true, so the activity
        // is rebuilt.
        if (nightMode != prefs.getBoolean("dark_theme", false) || (ids.length == mTitles.length) != prefs.getBoolean("memory_days", false)) {
            Intent i = getIntent();
            finish();
            startActivity(i);
        } else {
            if(sub_search == 1) {
                // Close search and re-enable icon
                if(mSearchView != null) mSearchView.onActionViewCollapsed();
                supportInvalidateOptionsMenu();
                sub_search = 0;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // Results for CREATE_HOLIDAY (2) and for request code 10 are dropped here without checking
        // the result code.
        if (requestCode == CREATE_HOLIDAY || requestCode == 10) return;

        if (resultCode == RESULT_OK) {

            // 103 is the request code showEditDialog uses for EditBirthdayDialog.
            if (requestCode == 103) {

                int action = data.getIntExtra("action",-1);
                String birthday = data.getStringExtra("birthday");
                // The reminder mode is 1 with a reminder and 0 without, then forced to 2 when once
                // is set; reminder true with once true stores 2.
                int alert = data.getBooleanExtra("reminder", true) ? 1 : 0;

                boolean once = data.getBooleanExtra("once", false);
                if (once) alert = 2;

                Long mRowId = data.getLongExtra("rowId", -1);
                int type = data.getIntExtra("evtype",3);
                String label = data.getStringExtra("evlabel");
                int id = data.getIntExtra("evid",-1);
                String cName = data.getStringExtra("cName");

                // Only action 10, which addToAppDialog sends, adds a new entry; other actions do
                // nothing here.
                if (action == 10) {
                    addNewAppId(cName, birthday, alert, type, label);

                    Toast toast = Toast.makeText(this, R.string.backup_success, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER, 0, 0);
                    toast.show();
                }
            }
        }
    }

    protected void addNewAppId(String name, String birthday, int alert, int type, String label) {
        // Opens the shared database for this one insert and closes it again afterwards.
        DBAdapter db = DBAdapter.getInstance(this);
        db.open();

        // The new row id comes back as a long and is narrowed to int for updateNewAppId.
        long id = db.insertEntry(name, 0, 0, birthday, alert,type,-1, label,"birthdays");
        db.updateNewAppId((int)id);

        db.close();
    }

    // ===================================================================================================
    // Navigation Drawer
    // ===================================================================================================

    private class onNavigationItemSelected implements ListView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // idMenu maps an item number to a selectItem code: ids[position] minus one indexes it.
            // With Memory Days hidden, row 2 holds "4", so values[3] is used.
            int[] values = view.getResources().getIntArray(R.array.idMenu);
            selectItem(values[Integer.parseInt(ids[position]) - 1]);

            // Closing the drawer leads to its idle state, which runs any Runnable that selectItem
            // just queued.
            mDrawerLayout.closeDrawers();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);

        final MenuItem menuItem = menu.findItem(R.id.search);
        View mSearch = menuItem.getActionView();

        mSearchView = (SearchView) mSearch;
        // Every keystroke replaces the content with a new fragment for the current screen, passing
        // the query in lower case for the default locale; holidays receive action 0 in place of
        // the search flag, and screen codes other than 0, 1 and 5 ignore typing.
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            public boolean onQueryTextChange(String newText) {
                Bundle args = new Bundle();
                if(select == 0) {
                    Fragment fragment = new CylaVik();
                    FragmentManager fragmentManager = getSupportFragmentManager();

                    args.putInt("search",1);
                    args.putString("name", newText.toLowerCase(Locale.getDefault()));
                    fragment.setArguments(args);
                    fragmentManager.beginTransaction().replace(R.id.content_frame, fragment,"BirthDays").commit();
                }
                // Holidays
                if(select == 1) {
                    Fragment fragment = new CelebrationReminder();
                    args.putInt("action", 0);
                    args.putString("name", newText.toLowerCase(Locale.getDefault()));
                    fragment.setArguments(args);
                    getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment,"Holidays").commit();
                }
                if(select == 5) {
                    Fragment fragment = new MemoryDaysReminder();
                    args.putInt("search",1);
                    args.putString("name", newText.toLowerCase(Locale.getDefault()));
                    fragment.setArguments(args);
                    getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment, "MemoryDays").commit();
                }
                return true;
            }

            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit to SearchView's own handling; filtering already
                // happened on each change.
                return false;
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    /* Called whenever we call invalidateOptionsMenu() */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // If the nav drawer is open, hide action items related to the content view
        boolean drawerOpen = mDrawerLayout.isDrawerOpen(GravityCompat.START);

        // Whenever a Holidays fragment exists and the screen is not memory days, the holidays
        // title is set; setTitle still shows the app name while select is 0.
        if (getSupportFragmentManager().findFragmentByTag("Holidays") != null & select != 5) setTitle(mTitles[1]);

        // Holidays
        if (select == 1) {
            // The plus and search items are shown only while the drawer is closed, and action_opt
            // stays hidden.
            menu.findItem(R.id.action_plus).setVisible(!drawerOpen);
            menu.findItem(R.id.action_opt).setVisible(false);
            menu.findItem(R.id.search).setVisible(!drawerOpen);
        } else {
            menu.findItem(R.id.action_plus).setVisible(!drawerOpen);
            menu.findItem(R.id.action_opt).setVisible(false);
            menu.findItem(R.id.search).setVisible(!drawerOpen);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        // Handle action buttons
        switch(item.getItemId()) {
            case R.id.action_plus:
                // What plus does depends on the screen: holidays get a fragment with action 2,
                // memory days one with action 10, and any other screen adds a birthday.
                if(select == 1) {
                    Fragment fragment = new CelebrationReminder();
                    Bundle args = new Bundle();
                    args.putInt("action", 2);
                    args.putString("name", "");
                    fragment.setArguments(args);
                    getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment,"Holidays").commit();
                }
                else if (select == 5) {
                    Fragment fragment = new MemoryDaysReminder();
                    Bundle args = new Bundle();
                    args.putInt("action", 10);
                    args.putString("name", "");
                    fragment.setArguments(args);
                    getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment,"MemoryDays").commit();
                }
                else {
                    // Without READ_CONTACTS the contacts choice is skipped and the user goes
                    // straight to typing a name.
                    boolean Permission = PermissionUtils.hasPermission(this, Manifest.permission.READ_CONTACTS);

                    if (Permission) {

                        ArrayList<String> items = new ArrayList<>();

                        items.add(getString(R.string.contacts));
                        items.add(getString(R.string.toApp));

                        // Row text is black in day mode and light grey in night mode, read from
                        // the night bits of the current configuration.
                        int colorText = (this.getResources().getConfiguration().uiMode &
                                Configuration.UI_MODE_NIGHT_MASK) != Configuration.UI_MODE_NIGHT_YES ? Color.BLACK : Color.LTGRAY;

                        ArrayAdapter<String> viewAdapter = new ArrayAdapter<String>(this,
                                android.R.layout.select_dialog_item, items) {
                            @NonNull
                            @Override
                            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                                TextView textView = (TextView) super.getView(position, convertView, parent);
                                textView.setTextColor(colorText);
                                return textView;
                            }
                        };

                        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this,
                                R.style.AppTheme));
                        builder.setTitle(R.string.addTo);
                        builder.setAdapter(viewAdapter, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int item) {
                                // Indexes follow the order the items were added: 0 contacts, 1
                                // typing a name into the app.
                                switch (item) {
                                    case 0:
                                        // Set before leaving so onResume collapses the search view
                                        // when the user comes back.
                                        sub_search = 1;
                                        Intent i = new Intent(BirthdayActivity.this, ChildActivity.class);
                                        i.putExtra(KEY_SELECT, 1);
                                        startActivity(i);
                                        break;
                                    case 1:
                                        addToAppDialog();
                                        break;
                                }
                            }
                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                    } else {
                        addToAppDialog();
                    }
                }
                return true;

            case R.id.action_opt:
                // Opens settings through the same path as the drawer, then rebuilds the menu.
                selectItem(3);
                supportInvalidateOptionsMenu();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Asks for a name; empty or one-character input gets a toast, anything longer opens the edit
     * dialog with default values.
     */
    private void addToAppDialog() {
        // add to App screen
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this,
                R.style.AppTheme));

        builder.setTitle(R.string.addName);

        final EditText input = new EditText(this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        input.setLayoutParams(lp);
        input.setHint(R.string.cName);
        builder.setView(input);

        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String cName = input.getText().toString();

                // The length is checked without trimming: "A" is rejected, while "Al" or two
                // spaces pass.
                if (cName.length() > 1) {
                    // Show Edit Birthday Dialog
                    Bundle args = new Bundle();
                    args.putInt("action", 10);
                    args.putString("cName", cName);
                    args.putString("birthday", null);
                    args.putBoolean("reminder", true);
                    // rowId is stored as a string because showEditDialog parses it with
                    // Long.parseLong; a non-numeric value there would throw.
                    args.putString("rowId", "-1");
                    args.putInt("evtype", 3);
                    // No evlabel is put, so showEditDialog reads null for the label.
                    args.putInt("evid", -1);
                    showEditDialog(args);
                } else {
                    Toast toast = Toast.makeText(BirthdayActivity.this, R.string.no_name, Toast.LENGTH_SHORT);
                    toast.show();
                }
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * Copies the bundle values into an intent for EditBirthdayDialog, turning rowId from a string
     * into a long, and starts it with request code 103 so its result reaches onActivityResult.
     */
    private void showEditDialog(Bundle extras) {

        int action = extras.getInt("action");
        String cName = extras.getString("cName");
        String date = extras.getString("birthday");
        // getBoolean returns false when the key is absent.
        boolean alert = extras.getBoolean("reminder");

        String rowId = extras.getString("rowId");
        int type = extras.getInt("evtype");
        String label = extras.getString("evlabel");
        int eventID = extras.getInt("evid");

        Intent i = new Intent(this, EditBirthdayDialog.class);
        i.putExtra("action", action);
        i.putExtra("cName", cName);
        i.putExtra("birthday", date);
        i.putExtra("reminder", alert);
        i.putExtra("rowId", Long.parseLong(rowId));
        i.putExtra("evtype", type);
        i.putExtra("evlabel", label);
        i.putExtra("evid", eventID);
        startActivityForResult(i,103);
    }

    /**
     * position is a screen code from idMenu or the literal 3, not a drawer row. Codes 0, 1 and 5
     * queue the select change and title until the drawer is idle; 2, 3 and 4 open another screen
     * at once. Codes 1 to 5 log a Firebase select-content event.
     */
    private void selectItem(final int position) {
        Bundle params = new Bundle();
        // Handle the selected drawer item
        switch (position) {
            case 0:
                // Home
                mDrawerToggle.runWhenIdle(new Runnable() {
                    @Override
                    public void run() {
                        select = 0;
                        //Close search and re disable icon
                        mSearchView.onActionViewCollapsed();
                        // With select already 0, setTitle shows the app name regardless of
                        // mTitles.
                        setTitle(mTitles[position]);
                    }
                });
                break;

            case 1:
                // Holidays
                params.putString(FirebaseAnalytics.Param.ITEM_ID, "drawler_1");
                params.putString(FirebaseAnalytics.Param.ITEM_NAME, "celebration");
                params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "drawler_menu");
                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);

                mDrawerToggle.runWhenIdle(new Runnable() {
                    @Override
                    public void run() {
                        select = 1;
                        //Close search and re disable icon
                        mSearchView.onActionViewCollapsed();
                        setTitle(mTitles[position]);
                    }
                });
                break;

           case 2:
               // Template
               params.putString(FirebaseAnalytics.Param.ITEM_ID, "drawler_2");
               params.putString(FirebaseAnalytics.Param.ITEM_NAME, "template");
               params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "drawler_menu");
               mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);

               // Templates open in ChildActivity with screen code 4 and the template string as the
               // name extra.
               Intent i = new Intent(this, ChildActivity.class);
               i.putExtra("name", getString(R.string.sendWish_template));
               i.putExtra(KEY_SELECT, 4);
               startActivity(i);
                break;

           case 3:
               // Settings
               params.putString(FirebaseAnalytics.Param.ITEM_ID, "drawler_3");
               params.putString(FirebaseAnalytics.Param.ITEM_NAME, "settings");
               params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "drawler_menu");
               mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);

               Intent preferencesIntent = new Intent(this, PreferenceWindow.class);
               // PreferenceWindow receives this URI as its intent data.
               preferencesIntent.setData(Uri.parse("preferences://activity1"));
               startActivity(preferencesIntent);
               break;

            case 4:
                params.putString(FirebaseAnalytics.Param.ITEM_ID, "drawler_4");
                params.putString(FirebaseAnalytics.Param.ITEM_NAME, "about_app");
                params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "drawler_menu");
                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);

                AboutDialog aboutDialog = new AboutDialog(this);
                aboutDialog.setTitle(getString(R.string.about1));
                aboutDialog.show();
                break;

            case 5:
                // Memory Days
                params.putString(FirebaseAnalytics.Param.ITEM_ID, "drawler_5");
                params.putString(FirebaseAnalytics.Param.ITEM_NAME, "memorial_days");
                params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "drawler_menu");
                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);

                mDrawerToggle.runWhenIdle(new Runnable() {
                    @Override
                    public void run() {
                        select = 5;
                        //Close search and re disable icon
                        mSearchView.onActionViewCollapsed();
                        // Uses title index 2, where Memory Days sits in the drawer titles, because
                        // its screen code 5 does not match that index.
                        setTitle(mTitles[2]);
                    }
                });
                break;
        }
    }

    /**
     * Shows the birthday list with search off and an empty name under the tag BirthDays, the same
     * tag the search listener replaces.
     */
    public void firstScreen() {
        Bundle arg = new Bundle();
        Fragment fragment = new CylaVik();

        FragmentManager fragmentManager = getSupportFragmentManager();
        arg.putInt("search",0);
        arg.putString("name","");
        fragment.setArguments(arg);
        fragmentManager.beginTransaction().replace(R.id.content_frame, fragment,"BirthDays").commit();
    }

    /**
     * When using the ActionBarDrawerToggle, you must call it during
     * onPostCreate() and onConfigurationChanged()...
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // Syncing after restore keeps the icon matching whether the drawer is open or closed.
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    @Override
    public void setTitle(CharSequence title) {
        // On the birthday screen the app name is shown whatever title is passed in.
        if (select == 0 ) mTitle = getString(R.string.app_name);
        else mTitle = title;
        getSupportActionBar().setTitle(mTitle);
    }

    /**
     * Invalidates the options menu when the drawer opens or closes, so onPrepareOptionsMenu can
     * hide items. It holds one pending Runnable, and each runWhenIdle call replaces the previous
     * one.
     */
    private class SmoothActionBarDrawerToggle extends ActionBarDrawerToggle {

        private final Activity activity;
        private Runnable runnable;

        public SmoothActionBarDrawerToggle(Activity activity, DrawerLayout drawerLayout, Toolbar toolbar, int openDrawerContentDescRes, int closeDrawerContentDescRes) {
            super(activity, drawerLayout, toolbar, openDrawerContentDescRes, closeDrawerContentDescRes);
            this.activity = activity;
        }

        @Override
        public void onDrawerOpened(View drawerView) {
            super.onDrawerOpened(drawerView);
            activity.invalidateOptionsMenu();
        }

        @Override
        public void onDrawerClosed(View drawerView) {
            super.onDrawerClosed(drawerView);
            activity.invalidateOptionsMenu();
        }

        @Override
        public void onDrawerStateChanged(int newState) {
            super.onDrawerStateChanged(newState);
            // Running only once the drawer settles keeps the screen change from happening
            // mid-animation; clearing it makes each queued Runnable run once.
            if (runnable != null && newState == DrawerLayout.STATE_IDLE) {
                runnable.run();
                runnable = null;
            }
        }

        public void runWhenIdle(Runnable runnable) {
            this.runnable = runnable;
        }
    }

    /**
     * No active network gives null and returns false; a connection still being set up counts as
     * online.
     */
    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    @Override
    public void onBackPressed() {

        // A second press inside the 2000 ms window goes to the default back handling.
        if (doubleBackToExitPressedOnce) {
            if (!AdShowFragment.mIsPremium)
                super.onBackPressed();
            else super.onBackPressed();
        } else {
            this.doubleBackToExitPressedOnce = true;
            Toast.makeText(this, R.string.press_exit, Toast.LENGTH_SHORT).show();
            // The Handler posts to this thread's looper, and after 2000 ms the flag is cleared.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    doubleBackToExitPressedOnce = false;
                }
            }, 2000);
        }
    }

    @TargetApi(23)
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {

        if (requestCode == RC_CONTACTS_PERM) {
            // Only the first result is checked, which is READ_CONTACTS in both requests; on a
            // grant the activity restarts so it is rebuilt with contact access.
            if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                // We have been granted the Manifest.permission.READ_CONTACTS permission.
                finish();
                startActivity(new Intent(BirthdayActivity.this, BirthdayActivity.class));
                return;
            }

            // When PermissionUtils.shouldShowRational allows it, a dialog explains the need, with
            // the permission's label put in place of $Permission$.
            if (PermissionUtils.shouldShowRational(this, Manifest.permission.READ_CONTACTS)) {
                new AlertDialog.Builder(this).setTitle(R.string.app_name).setCancelable(false)
                                .setMessage(getString(R.string.contact_permission)
                                        .replace("$Permission$", PermissionUtils.getPermissionLabel(Manifest.permission.READ_CONTACTS, getPackageManager())))
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // The user has acknowledged the message, they will be prompted for allowing
                                        // the permission again next time the dialog is opened.
                                    }
                                })
                                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // Cancel sends the user to app settings when the rationale
                                        // check is false for either contact permission; otherwise
                                        // it asks again if both are still missing.
                                        if (!PermissionUtils.shouldShowRational(BirthdayActivity.this, Manifest.permission.READ_CONTACTS)) {

                                            PermissionUtils.goToAppSettings(BirthdayActivity.this);
                                            return;
                                        }
                                        if (!PermissionUtils.shouldShowRational(BirthdayActivity.this, Manifest.permission.WRITE_CONTACTS)) {

                                            PermissionUtils.goToAppSettings(BirthdayActivity.this);
                                            return;
                                        }
                                        boolean NoPermissions =
                                                !PermissionUtils.hasPermission(BirthdayActivity.this, Manifest.permission.READ_CONTACTS) &
                                                        !PermissionUtils.hasPermission(BirthdayActivity.this, Manifest.permission.WRITE_CONTACTS);

                                        if (NoPermissions) {
                                            // This repeated request leaves out external storage.
                                            PermissionUtils.requestPermissions(BirthdayActivity.this, new String[]{Manifest.permission.READ_CONTACTS,
                                                    Manifest.permission.WRITE_CONTACTS}, RC_CONTACTS_PERM);
                                        }
                                    }
                                })
                                .show();
            }

        } else {
            // Other request codes go to the superclass, and a grant of the first permission is
            // logged.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);

            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.v(TAG, "Permission: " + permissions[0] + "was " + grantResults[0]);
            }
        }
    }
}
