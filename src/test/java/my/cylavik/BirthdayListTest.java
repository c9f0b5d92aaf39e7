/*
 * Drives the app's first start and its birthday list under Robolectric the way a user would.
 * phone() seeds contacts through PhoneContacts plus one entry in the app's database, and replaces
 * the AsyncTask executor so the contact sync runs inline. Each test then opens the list, either
 * through open() or from the start screen, and acts through menus, dialogs and the drawer. It
 * checks the rows that rows() reads back from the list adapter. All helpers share the controller
 * and activity fields, so one of those openings must run before any helper that reads activity.
 * Seeded dates are relative to today, so the expected order Bob, Ann, Cid (5, 10 and 20 days
 * ahead) holds on any run day.
 */
package my.cylavik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.google.android.ump.UserMessagingPlatform;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The first start and the birthday list, driven as a user would. */
@RunWith(RobolectricTestRunner.class)
public class BirthdayListTest {

    /**
     * Kept so that tests can pause, resume or recreate the same activity instead of only reading
     * it.
     */
    private ActivityController<BirthdayActivity> controller;
    private BirthdayActivity activity;
    /**
     * Id that PhoneContacts.add returned for Ann; used as her Data.RAW_CONTACT_ID to attach phone
     * and email rows and to look for her event after a delete.
     */
    private int ann;

    /**
     * Returns today plus days, formatted with pattern; digits and dashes in the pattern are copied
     * literally, so "1990-MM-dd" gives the month and day ten days ahead in the year 1990.
     * Locale.US keeps month and digit output independent of the device locale.
     */
    private static String inDays(int days, String pattern) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, days);
        return new SimpleDateFormat(pattern, Locale.US).format(day.getTime());
    }

    private static void idle() {
        // Runs every main-looper task due within the next two seconds, including delayed posts, so
        // toasts, dialogs and list refreshes have landed before a test asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Before
    public void phone() throws Exception {
        // the list's contact sync runs at once instead of on a pool thread
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Contacts must exist before the list opens, because its sync reads them on creation.
        PhoneContacts.install();
        ann = PhoneContacts.add("Ann", "3", inDays(10, "1990-MM-dd"));
        // Bob's date has no year, so no age can be computed for him, unlike Ann.
        PhoneContacts.add("Bob", "3", inDays(5, "--MM-dd"));
        DBAdapter db = DBAdapter.getInstance(RuntimeEnvironment.getApplication());
        db.open();
        // Cid lives only in the app's database and is not a contact; the new row id from
        // insertEntry is cast to int and handed to updateNewAppId.
        db.updateNewAppId((int) db.insertEntry("Cid", 0, 0, inDays(20, "2000-MM-dd"), 1, 3, -1, null, "birthdays"));
        // Closed again so that the activity opens the database itself.
        db.close();
    }

    private void open() {
        // setup() runs create, start, resume and makes the activity visible; idle() then lets the
        // inline sync's results reach the list.
        controller = Robolectric.buildActivity(BirthdayActivity.class).setup();
        activity = controller.get();
        idle();
    }

    private ListView list() {
        return (ListView) activity.findViewById(android.R.id.list);
    }

    /** Each row's name, date and age as shown. */
    private List<String> rows() {
        ListView list = list();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter inflate a fresh row for each position, so no
            // recycled text leaks between rows.
            View row = list.getAdapter().getView(i, null, list);
            // Joins name, date and age with "|", for example "Ann|<date>|<age>"; the age may be
            // empty for a contact without a birth year.
            rows.add(((TextView) row.findViewById(R.id.txtName)).getText() + "|" + ((TextView) row.findViewById(R.id.txtBirthday)).getText()
                    + "|" + ((TextView) row.findViewById(R.id.age)).getText());
        }
        return rows;
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        // Keeps the text before the first "|", so a name that itself contained "|" would be cut
        // short.
        for (String row : rows()) names.add(row.substring(0, row.indexOf('|')));
        return names;
    }

    /** In the EEA the first start asks for consent (the stand-in needs no form), then opens the list. */
    @Test
    public void eeaFirstStartAsksConsentThenOpensTheList() {
        // Setting the SIM country to "de" is what places this start in the EEA consent path.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setSimCountryIso("de");
        Main main = Robolectric.setupActivity(Main.class);
        idle();
        assertTrue(UserMessagingPlatform.getConsentInformation(main).canRequestAds());
        // After consent, Main starts BirthdayActivity rather than staying on screen.
        assertEquals(BirthdayActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void firstStartOpensTheListNearestFirst() {
        Activity main = Robolectric.buildActivity(Main.class).setup().get();
        idle();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(BirthdayActivity.class.getName(), next.getComponent().getClassName());
        // Building from the started intent carries any extras Main put in it into the list
        // activity.
        controller = Robolectric.buildActivity(BirthdayActivity.class, next).setup();
        activity = controller.get();
        idle();

        List<String> rows = rows();
        assertEquals(3, rows.size());
        // Order is nearest coming birthday first: Bob in 5 days, Ann in 10, Cid in 20.
        assertTrue(rows.get(0), rows.get(0).startsWith("Bob|") && rows.get(0).contains("in 5 days"));
        // Takes the year of the day ten days ahead, because Ann's coming birthday may fall in the
        // next year. The age asserted is the one she reaches then: for example, 2030 gives 40.
        int year = Integer.parseInt(inDays(10, "yyyy"));
        assertTrue(rows.get(1), rows.get(1).startsWith("Ann|") && rows.get(1).endsWith("|" + (year - 1990)));
        assertTrue(rows.get(2), rows.get(2).startsWith("Cid|") && rows.get(2).contains("in 20 days"));
    }

    @Test
    public void searchNarrowsTheListAndClearingShowsAll() {
        open();
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.search).getActionView();
        // Upper-case "AN" still matches "Ann", so the filter ignores case; Bob and Cid contain no
        // "an" and drop out.
        search.setQuery("AN", false);
        idle();
        assertEquals(List.of("Ann"), names());
        // An empty query brings back every row in the original nearest-first order.
        search.setQuery("", false);
        idle();
        assertEquals(List.of("Bob", "Ann", "Cid"), names());
    }

    private void addToApp(String name) {
        shadowOf(activity).clickMenuItem(R.id.action_plus);
        // Picks the second entry of the dialog that the plus item opens, the one that adds to the
        // app.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        AlertDialog nameDialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(nameDialog).getView()).setText(name);
        nameDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** A list made through newInstance, which gives no search arguments, shows every entry. */
    @Test
    public void listMadeByNewInstanceShowsAll() {
        open();
        // Uses the same "BirthDays" tag that the drawer test expects for the birthday list.
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, CylaVik.newInstance(0), "BirthDays").commitNow();
        idle();
        assertEquals(List.of("Bob", "Ann", "Cid"), names());
    }

    /** The phone is turned while the list's contact sync still runs: the new screen shows the list. */
    @Test
    public void turnedDuringTheSyncShowsTheList() {
        List<Runnable> sync = new ArrayList<>();
        // Sync tasks are queued here instead of run, so they can be run after the recreate.
        ShadowPausedAsyncTask.overrideExecutor(sync::add);
        open();
        // recreate() destroys the first activity while its sync is still pending, so the result
        // must reach the new instance.
        activity = controller.recreate().get();
        while (!sync.isEmpty()) sync.remove(0).run();
        idle();
        assertEquals(List.of("Bob", "Ann", "Cid"), names());
    }

    @Test
    public void plusToAppAddsAnEntryAndRefusesAOneLetterName() {
        open();
        addToApp("D");
        // A one-letter name is refused with the no_name toast, and no edit screen is started.
        assertEquals(activity.getString(R.string.no_name), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        addToApp("Dora");
        // A valid name starts EditBirthdayDialog for a result with this intent.
        Intent edit = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Paused because the edit dialog now covers the list, as on a device.
        controller.pause();
        EditBirthdayDialog dialog = Robolectric.buildActivity(EditBirthdayDialog.class, edit).setup().get();
        ((DatePicker) dialog.findViewById(R.id.birthdayPicker)).updateDate(2001, Calendar.MARCH, 4);
        dialog.findViewById(R.id.btnOk).performClick();
        // Robolectric does not route results between activities, so the dialog's result code and
        // intent are handed to the list by hand.
        shadowOf(activity).receiveResult(edit, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
        controller.resume();
        idle();

        // The new row shows the picked date in long form.
        assertTrue(rows().toString(), rows().stream().anyMatch(r -> r.startsWith("Dora|March 4, 2001")));
    }

    /** Long-presses a row, then taps the menu item with the given label. */
    private void longPress(int position, int label) {
        ListView list = list();
        // The position also serves as the row id; a freshly inflated row stands as the pressed
        // view.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(position, null, list), position, position);
        pick(label);
    }

    private void pick(int label) {
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = menu.getListView().getAdapter();
        // Items are matched by label text rather than index, because the menu's entries depend on
        // what the contact has.
        for (int i = 0; i < items.getCount(); i++)
            if (activity.getString(label).equals(items.getItem(i))) { shadowOf(menu).clickOnItem(i); return; }
        // Thrown when the label is absent, so a hidden or renamed item fails the test instead of
        // tapping the wrong entry.
        throw new AssertionError(activity.getString(label) + " is not in the menu");
    }

    /** Taps the first number or address the latest dialog offers; returns the intent it starts. */
    private Intent first() {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void longPressMenuCallsGreetsFromTheTemplateAndFindsAGift() throws Exception {
        // Adds one phone row and one email row under Ann's raw contact, so the call, SMS and email
        // entries have something to offer.
        for (String[] kind : new String[][]{{Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, "555-0100"}, {Email.CONTENT_ITEM_TYPE, Email.ADDRESS, "ann@example.org"}}) {
            ContentValues data = new ContentValues();
            data.put(Data.RAW_CONTACT_ID, ann);
            data.put(Data.MIMETYPE, kind[0]);
            data.put(kind[1], kind[2]);
            RuntimeEnvironment.getApplication().getContentResolver().insert(Data.CONTENT_URI, data);
        }
        // Registers an activity that accepts ACTION_SEND with text/plain, so that the "other"
        // greeting has a target to resolve.
        ComponentName messenger = new ComponentName("org.example.messenger", "org.example.messenger.Share");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(messenger);
        IntentFilter text = new IntentFilter(Intent.ACTION_SEND);
        text.addDataType("text/plain");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(messenger, text);
        DBAdapter db = DBAdapter.getInstance(RuntimeEnvironment.getApplication());
        db.open();
        // Stores a template whose body and subject use $Name$; the assertions below show it
        // replaced by the contact's name.
        db.checkTableExist("mytemplates", 3, "Happy birthday, $Name$!", "For $Name$", "en", 0);
        db.close();
        open();

        // Position 1 is Ann, the second row in the nearest-first order.
        longPress(1, R.string.contextMenu_phoneWish);
        Intent dial = first();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:555-0100", dial.getDataString());

        longPress(1, R.string.contextMenu_sendWish);
        pick(R.string.contextMenu_smsWish);
        Intent sms = first();
        assertEquals("smsto:555-0100", sms.getDataString());
        assertEquals("Happy birthday, Ann!", sms.getStringExtra("sms_body"));

        longPress(1, R.string.contextMenu_sendWish);
        pick(R.string.contextMenu_emailWish);
        // The email entry starts a chooser; the actual ACTION_SEND travels inside its
        // EXTRA_INTENT.
        Intent mail = first().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"ann@example.org"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("For Ann", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Happy birthday, Ann!", mail.getStringExtra(Intent.EXTRA_TEXT));

        longPress(1, R.string.contextMenu_sendWish);
        pick(R.string.contextMenu_otherWish);
        // The "other" entry needs no number or address, so the chooser starts directly without
        // first().
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        Intent target = share.getParcelableExtra(Intent.EXTRA_INTENT);
        // The wrapped intent is pinned to the package registered above.
        assertEquals("org.example.messenger", target.getPackage());
        assertEquals("Happy birthday, Ann!", target.getStringExtra(Intent.EXTRA_TEXT));

        longPress(1, R.string.find_gift);
        // The gift link carries the device's language as lng.
        assertEquals(Constants.url_buy + "?lng=" + Locale.getDefault().getLanguage(), shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void offlineTheGiftItemShowsTheNoInternetDialog() {
        open();
        // A null active network counts as offline.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        longPress(1, R.string.find_gift);
        // Offline, no browser intent is started; the internet_off dialog appears instead.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.internet_off), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void longPressDeleteRemovesTheEntryAndItsContactEvent() {
        open();
        longPress(1, R.string.contextMenu_delete);
        // Confirms the delete in the yes/no dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals(List.of("Bob", "Cid"), names());
        Cursor events = activity.getContentResolver().query(Data.CONTENT_URI, null,
                Data.RAW_CONTACT_ID + " = ? AND " + Data.MIMETYPE + " = ?", new String[]{String.valueOf(ann), Event.CONTENT_ITEM_TYPE}, null);
        // Deleting also removed the birthday event row from Ann's contact, not only from the list.
        assertEquals(0, events.getCount());
        events.close();
    }

    @Test
    /** Back twice within two seconds leaves; a lone back press is forgotten after them. */
    public void backTwiceLeaves() {
        open();
        activity.onBackPressed();
        // The first press only warns with the press_exit toast.
        assertEquals(activity.getString(R.string.press_exit), ShadowToast.getTextOfLatestToast());
        // Three seconds exceed the two-second window, so the earlier press is forgotten.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        activity.onBackPressed();
        // This press counts as a first press again, so the activity stays open.
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /** Frames as the screen draws them, so that the drawer's slide runs to its end. */
    private void frames() {
        // Forty frames 20 ms apart cover 800 ms; drawing the decor view after each step lets the
        // drawer's animation advance.
        Canvas screen = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            activity.getWindow().getDecorView().draw(screen);
        }
    }

    private void drawer(int position) {
        // The home button opens the drawer.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        frames();
        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        drawer.performItemClick(drawer.getAdapter().getView(position, null, drawer), position, position);
        frames();
    }

    private String shown() {
        // The tag of the fragment in content_frame names which list is shown.
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame).getTag();
    }

    @Test
    public void drawerSwitchesListsAndAboutShowsItsTexts() {
        // Turned on before opening, so the drawer offers the memory days list at position 2.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("memory_days", true).commit();
        open();
        String[] titles = activity.getResources().getStringArray(R.array.drawer_array);
        drawer(1);
        assertEquals("Holidays", shown());
        assertEquals(titles[1], activity.getSupportActionBar().getTitle().toString());
        drawer(2);
        assertEquals("MemoryDays", shown());
        assertEquals(titles[2], activity.getSupportActionBar().getTitle().toString());
        drawer(0);
        assertEquals("BirthDays", shown());
        assertEquals(List.of("Bob", "Ann", "Cid"), names());

        drawer(5);
        AboutDialog about = (AboutDialog) ShadowDialog.getLatestDialog();
        // The legal text shown equals the raw legal_eng resource read through AboutDialog.
        assertEquals(AboutDialog.readRawTextFile(R.raw.legal_eng), ((TextView) about.findViewById(R.id.legal_text)).getText().toString());
        assertTrue(((TextView) about.findViewById(R.id.info_text)).getText().length() > 0);
    }
}
