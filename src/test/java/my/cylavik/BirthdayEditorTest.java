/*
 * Robolectric tests that drive the app as a user would: the main list, the per-contact editor, the
 * date dialog, the crop screen and the templates screen. After each step they check the phone
 * contacts provider and the app's database. The order is always the same: start a screen, idle the
 * main looper, act on a view or dialog, then idle again. Intents a screen starts are taken back
 * with shadowOf(...).getNextStartedActivity or getNextStartedActivityForResult, built into the
 * next activity, and the result is handed back with receiveResult, as Android would. setUp
 * installs the phone contacts for each test.
 */
package my.cylavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Data;
import android.provider.MediaStore;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import my.cylavik.cropimage.CropImage;
import my.cylavik.view.helper.BirthContact;
import my.cylavik.widget.MyWidgetProvider;

/**
 * Native graphics make Bitmap compress and decode work on real pixels, which the photo tests need
 * to check the 300 by 300 size of the saved photo.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BirthdayEditorTest {

    /**
     * The resolver that PhoneContacts.install returns; contactDates queries it, and tests insert
     * phone and photo rows through it.
     */
    private ContentResolver resolver;

    /**
     * Runs before each test. The executor must be replaced before any activity is built, so that
     * every AsyncTask the screens start finishes inside setup() or idle().
     */
    @Before
    public void setUp() {
        // the app's loaders finish before the test looks
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // a phone's shared storage is there
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        resolver = PhoneContacts.install();
    }

    /**
     * Runs every task queued on the main looper. Tests call it after each click or result so that
     * posted work, such as list reloads and result handling, is done before they assert.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The main list, as the user sees it after the start. */
    private static BirthdayActivity mainScreen() {
        // setup() takes the activity through create, start and resume; the idle after it lets the
        // list loaders post their results.
        BirthdayActivity main = Robolectric.buildActivity(BirthdayActivity.class).setup().get();
        idle();
        return main;
    }

    /** Taps the row of this name in the main list and opens the screen that the tap starts. */
    private static ChildActivity tapEntry(BirthdayActivity main, String name) {
        // Looks up the list fragment by its tag "BirthDays" and clicks only the first row whose
        // name matches. With no match nothing is clicked, start then finds no intent and the test
        // ends with an exception.
        ListView list = ((CylaVik) main.getSupportFragmentManager().findFragmentByTag("BirthDays")).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(((BirthdayBean) list.getAdapter().getItem(i)).getName())) {
                // performItemClick needs a row view, so a fresh one is built by getView with no
                // view to reuse, and the position also serves as the id.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                break;
            }
        }
        return (ChildActivity) start(main);
    }

    /** Starts the activity that this one asked for, as Android would. */
    private static Activity start(Activity from) {
        // getNextStartedActivity takes the intent off the queue, so a second call returns the
        // activity started after it.
        Intent next = shadowOf(from).getNextStartedActivity();
        // The activity is built with the intent itself, so its extras reach it as they would on a
        // device.
        Activity started = (Activity) Robolectric.buildActivity(classOf(next), next).setup().get();
        idle();
        return started;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            // Only explicit intents work here, since the class comes from the intent's component.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static BirthdayEditor editor(Activity child) {
        // The editor is whichever fragment sits in the activity's content frame.
        return (BirthdayEditor) ((ChildActivity) child).getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Answers the EditBirthdayDialog that the editor opened: sets the date and presses OK. */
    private static void answerDialog(Activity child, int year, int month, int day) {
        // The month argument is 1-based and DatePicker's is 0-based: answerDialog(child, 1991, 6,
        // 2) calls updateDate(1991, 5, 2), which is 2 June 1991.
        Intent asked = shadowOf(child).getNextStartedActivityForResult().intent;
        EditBirthdayDialog dialog = Robolectric.buildActivity(EditBirthdayDialog.class, asked).setup().get();
        ((DatePicker) dialog.findViewById(R.id.birthdayPicker)).updateDate(year, month - 1, day);
        dialog.findViewById(R.id.btnOk).performClick();
        // The dialog's result code and intent are delivered to the editor's onActivityResult, then
        // idle lets the save and reload finish.
        shadowOf(child).receiveResult(asked, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
        idle();
    }

    private List<String> contactDates(int contactId) {
        List<String> dates = new ArrayList<>();
        // Returns every event START_DATE of the contact in provider order. The id from
        // PhoneContacts.add is used here as a contact id and elsewhere as a raw contact id.
        Cursor c = resolver.query(Data.CONTENT_URI, new String[] {Event.START_DATE},
                Data.CONTACT_ID + " = ? AND " + Data.MIMETYPE + " = ?", new String[] {"" + contactId, Event.CONTENT_ITEM_TYPE}, null);
        while (c.moveToNext()) dates.add(c.getString(0));
        c.close();
        return dates;
    }

    /**
     * Collects column 5 of every app row whose column 1 equals the name, then sorts them so that
     * tests with two events compare in a fixed order, for example "1970-02-03" before
     * "2000-08-09". A name with no rows, such as one renamed or deleted, gives an empty list.
     */
    private static List<String> appDates(String name) {
        DBAdapter db = DBAdapter.getInstance(RuntimeEnvironment.getApplication());
        db.open();
        List<String> dates = new ArrayList<>();
        Cursor c = db.getAllEntriesForView(0, 0, 0);
        while (c.moveToNext()) {
            if (name.equals(c.getString(1))) dates.add(c.getString(5));
        }
        c.close();
        db.close();
        dates.sort(null);
        return dates;
    }

    /** An app-only entry as the "+ -> to the app" path stores it; returns its app id. */
    private static int appEntry(String name, String date) {
        // Contact id 0 ties the entry to no phone contact; updateNewAppId is then called with the
        // new row id, and that id is returned.
        DBAdapter db = DBAdapter.getInstance(RuntimeEnvironment.getApplication());
        db.open();
        int id = (int) db.insertEntry(name, 0, 0, date, 1, 3, -1, null, "birthdays");
        db.updateNewAppId(id);
        db.close();
        return id;
    }

    /**
     * Column 1 of getNameAppImg is the photo's file name; after the photo is deleted it reads "0".
     */
    private static String appImg(int rowId) {
        DBAdapter db = DBAdapter.getInstance(RuntimeEnvironment.getApplication());
        db.open();
        Cursor c = db.getNameAppImg(rowId);
        c.moveToFirst();
        String img = c.getString(1);
        c.close();
        db.close();
        return img;
    }

    private static AlertDialog latestDialog() {
        // The most recent alert dialog shown anywhere in the test, whichever screen opened it.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Long-presses the event row at this position and chooses create (0), edit (1) or delete (2). */
    private static void eventMenu(Activity child, int position, int choice) {
        // The long-click listener is called directly with a null view, which the test relies on
        // being enough for it.
        ListView events = editor(child).getListView();
        events.getOnItemLongClickListener().onItemLongClick(events, null, position, position);
        shadowOf(latestDialog()).clickOnItem(choice);
        idle();
    }

    /** The crop screen that the editor opened saves its crop and hands it back. */
    private static void saveCrop(Activity child) {
        // Clicking save makes the crop screen set its result, which is then passed back to the
        // editor.
        Intent crop = shadowOf(child).getNextStartedActivityForResult().intent;
        CropImage cropper = Robolectric.buildActivity(CropImage.class, crop).setup().get();
        cropper.findViewById(R.id.save).performClick();
        shadowOf(child).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        idle();
    }

    /** Changes the photo from the gallery: the gallery answers with a real image file, then the crop is saved. */
    private static void pickImage(Activity child, int width, int height) throws Exception {
        // In the photo dialog item 0 is the camera, 1 the gallery and 2 delete. The gallery is
        // answered with a real PNG of the given size in the cache dir, so the crop screen has a
        // file it can decode.
        child.findViewById(R.id.changeImage).performClick();
        shadowOf(latestDialog()).clickOnItem(1);
        Intent gallery = shadowOf(child).getNextStartedActivityForResult().intent;
        File picked = new File(child.getCacheDir(), "picked.png");
        Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(picked)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(child).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        idle();
        saveCrop(child);
    }

    /**
     * A single birthday event: tapping it and answering the dialog must change the date in the app
     * database, in the phone contact and in the reloaded event list alike.
     */
    @Test
    public void contactEntryShowsItsEventsAndTheDialogChangesBothDates() throws Exception {
        int ann = PhoneContacts.add("Ann", "3", "1990-05-01");
        ChildActivity child = tapEntry(mainScreen(), "Ann");
        ListView events = editor(child).getListView();
        assertEquals(1, events.getAdapter().getCount());

        events.performItemClick(null, 0, 0);
        answerDialog(child, 1991, 6, 2);

        assertEquals(List.of("1991-06-02"), appDates("Ann"));
        assertEquals(List.of("1991-06-02"), contactDates(ann));
        assertEquals("1991-06-02", ((BirthdayBean) editor(child).getListView().getAdapter().getItem(0)).getBirthday());
    }

    @Test
    public void eventAddedFromPlusContactsShowsInTheList() throws Exception {
        // Bob has no events. Item 0 of the plus menu opens the contact list; clicking Bob opens
        // the editor, which asks for a date at once.
        int bob = PhoneContacts.add("Bob");
        BirthdayActivity main = mainScreen();
        shadowOf(main).clickMenuItem(R.id.action_plus);
        shadowOf(latestDialog()).clickOnItem(0);
        ChildActivity contacts = (ChildActivity) start(main);
        ListView people = ((UnknownBirthdayList) contacts.getSupportFragmentManager().findFragmentById(android.R.id.content)).getListView();
        for (int i = 0; i < people.getAdapter().getCount(); i++) {
            // Every row named Bob is clicked, not only the first.
            if ("Bob".equals(((BirthContact) people.getAdapter().getItem(i)).getContact().getName())) people.performItemClick(null, i, i);
        }
        ChildActivity child = (ChildActivity) start(contacts);
        answerDialog(child, 1985, 3, 4);

        assertEquals(List.of("1985-03-04"), contactDates(bob));
        assertEquals("1985-03-04", ((BirthdayBean) editor(child).getListView().getAdapter().getItem(0)).getBirthday());
        // The app database is checked only after a new main screen has loaded, because the test
        // expects the entry to appear there.
        mainScreen();
        assertEquals(List.of("1985-03-04"), appDates("Bob"));
    }

    @Test
    public void deleteRemovesOnlyThatEvent() throws Exception {
        // The event list's order is not assumed, so the anniversary's position is found from the
        // type of row 0: type 1 gives 0, otherwise 1.
        int ann = PhoneContacts.add("Ann", "3", "1990-05-01", "1", "2015-07-07");
        ChildActivity child = tapEntry(mainScreen(), "Ann");
        ListView events = editor(child).getListView();
        int anniversary = ((BirthdayBean) events.getAdapter().getItem(0)).getEventType() == 1 ? 0 : 1;
        eventMenu(child, anniversary, 2);
        // Delete asks for confirmation; only the positive button removes the event.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals(List.of("1990-05-01"), contactDates(ann));
        assertEquals(List.of("1990-05-01"), appDates("Ann"));
        assertEquals(1, editor(child).getListView().getAdapter().getCount());
    }

    @Test
    public void appEntryIsRenamedAndGetsASecondEvent() {
        // The rename dialog's view is a plain EditText. Afterwards, choice 0 on row 0 creates a
        // second event, and the old name must have no rows left.
        appEntry("Dan", "1970-02-03");
        ChildActivity child = tapEntry(mainScreen(), "Dan");
        child.findViewById(R.id.changeName).performClick();
        ((EditText) shadowOf(latestDialog()).getView()).setText("Daniel");
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        eventMenu(child, 0, 0);
        answerDialog(child, 2000, 8, 9);

        assertEquals(List.of("1970-02-03", "2000-08-09"), appDates("Daniel"));
        assertEquals(List.of(), appDates("Dan"));
        assertEquals(2, editor(child).getListView().getAdapter().getCount());
    }

    @Test
    public void editedTemplateIsTheSmsGreeting() throws Exception {
        // The birthday falls on today's month and day in 1990; %02d pads the numbers, so 1 May
        // gives "1990-05-01".
        Calendar today = Calendar.getInstance();
        int ann = PhoneContacts.add("Ann", "3", String.format("1990-%02d-%02d", today.get(Calendar.MONTH) + 1, today.get(Calendar.DAY_OF_MONTH)));
        // A phone row on the same raw contact gives the SMS button a number to send to.
        ContentValues phone = new ContentValues();
        phone.put(Data.RAW_CONTACT_ID, ann);
        phone.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        phone.put(Phone.NUMBER, "555-0100");
        resolver.insert(Data.CONTENT_URI, phone);
        // the drawer's templates entry
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChildActivity.class)
                .putExtra("name", "Templates").putExtra("selectItem", 4);
        ChildActivity templates = Robolectric.buildActivity(ChildActivity.class, intent).setup().get();
        idle();
        ((TemplateEditor) templates.getSupportFragmentManager().findFragmentById(android.R.id.content)).getListView().performItemClick(null, 0, 0);
        ((EditText) ((LinearLayout) shadowOf(latestDialog()).getView()).getChildAt(1)).setText("Happy birthday, $Name$!");
        // The saved template's $Name$ is replaced with the contact's name, so the greeting reads
        // "Happy birthday, Ann!".
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        ChildActivity child = tapEntry(mainScreen(), "Ann");
        child.findViewById(R.id.btn_sms).performClick();
        // Item 0 of the SMS chooser sends the message to that number, with the greeting in the
        // sms_body extra.
        shadowOf(latestDialog()).clickOnItem(0);
        Intent sms = shadowOf(child).getNextStartedActivity();
        assertEquals("smsto:555-0100", sms.getDataString());
        assertEquals("Happy birthday, Ann!", sms.getStringExtra("sms_body"));
    }

    @Test
    public void pickedImageIsCroppedIntoTheContactPhoto() throws Exception {
        // An 800 by 400 source picture must end up as a 300 by 300 contact photo after the crop.
        int ann = PhoneContacts.add("Ann", "3", "1990-05-01");
        ChildActivity child = tapEntry(mainScreen(), "Ann");
        pickImage(child, 800, 400);

        Bitmap photo = MyWidgetProvider.loadContactPhoto(resolver, ann);
        assertEquals(300, photo.getWidth());
        assertEquals(300, photo.getHeight());
    }

    /**
     * Opens the editor directly with the extras a list menu sends: action "edit", the event's row
     * id, the contact id, app id 0 and selectItem 3.
     */
    private static ChildActivity editAction(int rowId, int contactId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChildActivity.class).putExtra("action", "edit")
                .putExtra("_id", rowId).putExtra("contact_id", contactId).putExtra("app_id", 0).putExtra("name", "Ann").putExtra("selectItem", 3);
        ChildActivity child = Robolectric.buildActivity(ChildActivity.class, intent).setup().get();
        idle();
        return child;
    }

    /** The list menu's "edit" (action "edit", _id of one event) opens the dialog for that event at once. */
    @Test
    public void editActionOpensTheDialogForThatEvent() throws Exception {
        // getContactIdEntryForEdit returns the contact's rows: column 4 is the event type and
        // column 0 the row id, so the anniversary's row is the one with type 1. If none matched,
        // the id would stay 0.
        int ann = PhoneContacts.add("Ann", "3", "1990-05-01", "1", "2015-07-07");
        mainScreen();
        DBAdapter db = DBAdapter.getInstance(RuntimeEnvironment.getApplication());
        db.open();
        Cursor c = db.getContactIdEntryForEdit(ann);
        int anniversary = 0;
        while (c.moveToNext()) if (c.getInt(4) == 1) anniversary = c.getInt(0);
        c.close();
        db.close();
        ChildActivity child = editAction(anniversary, ann);
        // peek leaves the intent in the queue, so answerDialog can still take it afterwards.
        Intent asked = shadowOf(child).peekNextStartedActivityForResult().intent;
        assertEquals("2015-07-07", asked.getStringExtra("birthday"));
        answerDialog(child, 2016, 8, 8);

        assertEquals(List.of("1990-05-01", "2016-08-08"), contactDates(ann));
        assertEquals(List.of("1990-05-01", "2016-08-08"), appDates("Ann"));
    }

    /** The "edit" action with a row that is no longer among the events opens the dialog for the first one. */
    @Test
    public void editActionWithAnUnknownRowOpensTheDialog() throws Exception {
        int ann = PhoneContacts.add("Ann", "3", "1990-05-01");
        mainScreen();
        // Row 999 matches no event, so the dialog must open with the first one's date.
        ChildActivity child = editAction(999, ann);
        assertEquals("1990-05-01", shadowOf(child).peekNextStartedActivityForResult().intent.getStringExtra("birthday"));
    }

    /**
     * A date this many days from today with the given year: if today were 28 March, inDays(10,
     * 1990) would give "1990-04-07".
     */
    private static String inDays(int days, int year) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, days);
        return String.format("%d-%02d-%02d", year, day.get(Calendar.MONTH) + 1, day.get(Calendar.DAY_OF_MONTH));
    }

    /** The "edit" action on an event the app added (its contact row id not known yet) changes that event in the contact. */
    @Test
    public void editActionChangesAnEventOfUnknownIdInTheContact() throws Exception {
        // The app rows are inserted by hand with the contact's id and -1 as the seventh argument,
        // so the editor has to find the anniversary in the contact by itself. The birthday must
        // stay, and only the anniversary's date changes.
        String birthday = inDays(10, 1990), anniversary = inDays(20, 2015);
        int ann = PhoneContacts.add("Ann", "3", birthday, "1", anniversary);
        DBAdapter db = DBAdapter.getInstance(RuntimeEnvironment.getApplication());
        db.open();
        db.insertEntry("Ann", ann, 0, birthday, 1, 3, -1, null, "birthdays");
        int row = (int) db.insertEntry("Ann", ann, 0, anniversary, 1, 1, -1, null, "birthdays");
        db.close();
        answerDialog(editAction(row, ann), 2016, 8, 8);

        assertEquals(List.of(birthday, "2016-08-08"), contactDates(ann));
    }

    /** The long-press "edit" of a one-time reminder shows it on and once, as a tap does. */
    @Test
    public void longPressEditShowsAOnceReminder() {
        DBAdapter db = DBAdapter.getInstance(RuntimeEnvironment.getApplication());
        db.open();
        // A 2100 date stays in the future, which a once reminder needs according to dialogRules;
        // the fifth argument is 2 here, where appEntry passes 1.
        db.updateNewAppId((int) db.insertEntry("Dan", 0, 0, inDays(30, 2100), 2, 3, -1, null, "birthdays"));
        db.close();
        ChildActivity child = tapEntry(mainScreen(), "Dan");
        // Choice 1 is edit; the dialog must open with both the reminder and the once flags set.
        eventMenu(child, 0, 1);
        Intent asked = shadowOf(child).getNextStartedActivityForResult().intent;
        assertTrue(asked.getBooleanExtra("reminder", false));
        assertTrue(asked.getBooleanExtra("once", false));
    }

    /** A contact whose photo sits on its second raw contact gets the picked image as its photo. */
    @Test
    public void pickedImageReplacesAPhotoOnASecondRawContact() throws Exception {
        // The second raw contact has no events and holds a 50 by 50 PNG photo. The raw_contacts
        // table in local_contacts.db is then edited directly to join it to Ann.
        int ann = PhoneContacts.add("Ann", "3", "1990-05-01"), second = PhoneContacts.add("Ann");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        ContentValues photo = new ContentValues();
        photo.put(Data.RAW_CONTACT_ID, second);
        photo.put(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
        photo.put(Photo.PHOTO, png.toByteArray());
        resolver.insert(Data.CONTENT_URI, photo);
        // the phone joins both raw contacts into one contact
        SQLiteDatabase contacts = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getDatabasePath("local_contacts.db").getPath(), null, 0);
        contacts.execSQL("UPDATE raw_contacts SET contact_id = ? WHERE _id = ?", new Object[] {ann, second});
        contacts.close();
        pickImage(tapEntry(mainScreen(), "Ann"), 800, 400);

        assertEquals(300, MyWidgetProvider.loadContactPhoto(resolver, ann).getWidth());
    }

    /** The camera writes its shot through the app's FileProvider; the shot is cropped into the app entry's photo; delete removes it. */
    @Test
    public void cameraShotThroughTheFileProviderBecomesTheAppEntryPhotoAndIsDeleted() throws Exception {
        // Camera flow: item 0 asks for a shot written to the EXTRA_OUTPUT Uri. The test writes a
        // 600 by 900 JPEG through the resolver and returns RESULT_OK with no data, since the shot
        // is already in that file.
        int id = appEntry("Dan", "1970-02-03");
        ChildActivity child = tapEntry(mainScreen(), "Dan");
        child.findViewById(R.id.changeImage).performClick();
        shadowOf(latestDialog()).clickOnItem(0);
        Intent camera = shadowOf(child).getNextStartedActivityForResult().intent;
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Bitmap shot = Bitmap.createBitmap(600, 900, Bitmap.Config.ARGB_8888);
        try (OutputStream out = child.getContentResolver().openOutputStream(output)) {
            shot.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(child).receiveResult(camera, Activity.RESULT_OK, null);
        idle();
        saveCrop(child);

        // The cropped photo is saved under the external files dir in myBirthdays/appPhotos, named
        // by the entry's appImg column.
        File file = new File(child.getExternalFilesDir(null), "myBirthdays/appPhotos/" + appImg(id));
        Bitmap photo = BitmapFactory.decodeFile(file.getPath());
        assertEquals(300, photo.getWidth());
        assertEquals(300, photo.getHeight());

        child.findViewById(R.id.changeImage).performClick();
        // Item 2 deletes the photo: the column reads "0" again and the file is gone.
        shadowOf(latestDialog()).clickOnItem(2);
        assertEquals("0", appImg(id));
        assertFalse(file.exists());
    }

    @Test
    public void deletingTheLastEventOfAnAppEntryClosesIt() {
        // Deleting the only event of an app entry must remove it from the database and finish the
        // editor.
        appEntry("Dan", "1970-02-03");
        ChildActivity child = tapEntry(mainScreen(), "Dan");
        eventMenu(child, 0, 2);
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals(List.of(), appDates("Dan"));
        assertTrue(child.isFinishing());
    }

    /**
     * Builds the date dialog directly: reminder on, rowId -1, evid -1 and event type 3, with the
     * given action.
     */
    private static EditBirthdayDialog dialog(int action) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditBirthdayDialog.class)
                .putExtra("action", action).putExtra("reminder", true).putExtra("rowId", -1L).putExtra("evtype", 3).putExtra("evid", -1);
        return Robolectric.buildActivity(EditBirthdayDialog.class, intent).setup().get();
    }

    /** The date dialog's rules: another event needs a label; an unknown year is saved as 0000; "once" is refused for a past date. */
    @Test
    public void dialogRules() {
        // Spinner position 2 is a type that needs a label, so OK with an empty label leaves the
        // dialog open. With the label set and the year ignored, 24 December 1980 (month 11) is
        // saved as "0000-12-24" with type 0.
        EditBirthdayDialog dialog = dialog(0);
        ((Spinner) dialog.findViewById(R.id.types)).setSelection(2);
        idle();
        dialog.findViewById(R.id.btnOk).performClick();
        assertFalse(dialog.isFinishing());
        ((EditText) dialog.findViewById(R.id.labelText)).setText("Wedding");
        ((DatePicker) dialog.findViewById(R.id.birthdayPicker)).updateDate(1980, 11, 24);
        ((CheckBox) dialog.findViewById(R.id.chkIgnoreYear)).setChecked(true);
        dialog.findViewById(R.id.btnOk).performClick();
        Intent result = shadowOf(dialog).getResultIntent();
        assertEquals("0000-12-24", result.getStringExtra("birthday"));
        assertEquals(0, result.getIntExtra("evtype", -1));
        assertEquals("Wedding", result.getStringExtra("evlabel"));

        // The once flag with the past date 1 January 2001 must be refused, so the dialog stays
        // open.
        dialog = dialog(10);
        ((CheckBox) dialog.findViewById(R.id.chkOnce)).setChecked(true);
        ((DatePicker) dialog.findViewById(R.id.birthdayPicker)).updateDate(2001, 0, 1);
        dialog.findViewById(R.id.btnOk).performClick();
        assertFalse(dialog.isFinishing());
    }

    /** A year-unknown February 29 is saved as February 29. */
    @Test
    public void yearUnknownFebruary29IsKept() {
        // An existing "0000-02-29" is passed in and saved unchanged when OK is pressed.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditBirthdayDialog.class)
                .putExtra("action", 1).putExtra("birthday", "0000-02-29").putExtra("rowId", 1L).putExtra("evtype", 3);
        EditBirthdayDialog dialog = Robolectric.buildActivity(EditBirthdayDialog.class, intent).setup().get();
        dialog.findViewById(R.id.btnOk).performClick();
        assertEquals("0000-02-29", shadowOf(dialog).getResultIntent().getStringExtra("birthday"));
    }

    /** A contact gone from the phone since the last sync (opened e.g. from a reminder): its events can be kept in the app. */
    @Test
    public void goneContactIsKeptInTheApp() {
        // An app row with contact id 77, which no phone contact in this test has; opening it with
        // the "view" action asks whether to keep its events.
        DBAdapter db = DBAdapter.getInstance(RuntimeEnvironment.getApplication());
        db.open();
        db.syncEntries("Eve", 77, 0, "1988-09-10", 1, 3, 5, null, 0);
        db.close();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChildActivity.class).putExtra("action", "view")
                .putExtra("_id", 1).putExtra("contact_id", 77).putExtra("app_id", 0).putExtra("name", "Eve").putExtra("selectItem", 3);
        ChildActivity child = Robolectric.buildActivity(ChildActivity.class, intent).setup().get();
        idle();
        // the question, not the loader's progress box
        ((AlertDialog) ShadowDialog.getShownDialogs().stream().filter(d -> !(d instanceof ProgressDialog)).findFirst().get())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // A second dialog follows the first answer and is confirmed too; the editor then finishes,
        // and the row must still be listed by getAllEntriesForView(0, 0, 1).
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertTrue(child.isFinishing());
        db.open();
        Cursor c = db.getAllEntriesForView(0, 0, 1);
        assertTrue(c.moveToFirst());
        assertEquals("Eve", c.getString(1));
        c.close();
        db.close();
    }
}
