package my.cylavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.Data;
import android.widget.DatePicker;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class BirthdayEditorTest {

    private ContentResolver resolver;

    @Before
    public void setUp() {
        // the app's loaders finish before the test looks
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        resolver = PhoneContacts.install();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The main list, as the user sees it after the start. */
    private static BirthdayActivity mainScreen() {
        BirthdayActivity main = Robolectric.buildActivity(BirthdayActivity.class).setup().get();
        idle();
        return main;
    }

    /** Taps the row of this name in the main list and opens the screen that the tap starts. */
    private static ChildActivity tapEntry(BirthdayActivity main, String name) {
        ListView list = ((CylaVik) main.getSupportFragmentManager().findFragmentByTag("BirthDays")).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(((BirthdayBean) list.getAdapter().getItem(i)).getName())) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                break;
            }
        }
        return (ChildActivity) start(main);
    }

    /** Starts the activity that this one asked for, as Android would. */
    private static Activity start(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        Activity started = (Activity) Robolectric.buildActivity(classOf(next), next).setup().get();
        idle();
        return started;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static BirthdayEditor editor(Activity child) {
        return (BirthdayEditor) ((ChildActivity) child).getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Answers the EditBirthdayDialog that the editor opened: sets the date and presses OK. */
    private static void answerDialog(Activity child, int year, int month, int day) {
        Intent asked = shadowOf(child).getNextStartedActivityForResult().intent;
        EditBirthdayDialog dialog = Robolectric.buildActivity(EditBirthdayDialog.class, asked).setup().get();
        ((DatePicker) dialog.findViewById(R.id.birthdayPicker)).updateDate(year, month - 1, day);
        dialog.findViewById(R.id.btnOk).performClick();
        shadowOf(child).receiveResult(asked, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
        idle();
    }

    private List<String> contactDates(int contactId) {
        List<String> dates = new ArrayList<>();
        Cursor c = resolver.query(Data.CONTENT_URI, new String[] {Event.START_DATE},
                Data.CONTACT_ID + " = ? AND " + Data.MIMETYPE + " = ?", new String[] {"" + contactId, Event.CONTENT_ITEM_TYPE}, null);
        while (c.moveToNext()) dates.add(c.getString(0));
        c.close();
        return dates;
    }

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
        return dates;
    }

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
}
