/*
 * Walks the memory-days screen reached from BirthdayActivity's drawer, with the memory_days
 * preference on, the contacts provider installed and AsyncTasks run inline so loads finish while
 * the looper idles. Entries are seeded with addMemoryDay, then tests add, edit, delete and search
 * through the UI, reading the list from the fragment tagged "MemoryDays". Date dialogs are built
 * as real activities from the intent the caller started, and their result is handed back to that
 * caller. The main activity is paused and resumed around that exchange before the updated list is
 * read.
 */
package my.cylavik;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class MemoryDaysReminderTest {

    private ActivityController<BirthdayActivity> main;
    private BirthdayActivity activity;

    @Before
    public void setUp() {
        // Runs each AsyncTask on the calling thread, so background loads complete during looper
        // idling instead of on a pool thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        PhoneContacts.install();
        // The preference is set before the activity starts, so its drawer offers the memory-days
        // row at position 2.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("memory_days", true).commit();
    }

    /**
     * Advances the main looper's clock by two seconds, running delayed as well as pending work.
     */
    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** Starts the main screen and picks "Memory days" in its drawer. */
    private void openFromDrawer() {
        main = Robolectric.buildActivity(BirthdayActivity.class).setup();
        activity = main.get();
        settle();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        settle();
        ListView menu = activity.findViewById(R.id.left_drawer);
        // Position 2 is the memory-days row while the preference is on; the row view is built from
        // the adapter so the click has a view to pass.
        menu.performItemClick(menu.getAdapter().getView(2, null, menu), 2, 2);
        // the drawer slides shut frame by frame; when it rests, the pick is shown
        for (int frame = 0; frame < 50; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // Each pass moves the clock 20 ms and lets the drawer step its scroll; 50 passes cover
            // one second before the title is checked.
            drawer.computeScroll();
        }
        settle();
        assertEquals("Memory days", activity.getSupportActionBar().getTitle().toString());
    }

    private ListView rows() {
        settle();
        // The fragment is found by the "MemoryDays" tag it is added under, as the newInstance test
        // also shows.
        return ((MemoryDaysReminder) activity.getSupportFragmentManager().findFragmentByTag("MemoryDays")).getListView();
    }

    private BirthdayBean row(int position) {
        return (BirthdayBean) rows().getAdapter().getItem(position);
    }

    /**
     * Inserts into "birthdays" with type 9, then sets the app id from the row id.
     */
    private static long addMemoryDay(String name, String date) {
        DBAdapter db = DBAdapter.getInstance(RuntimeEnvironment.getApplication());
        db.open();
        long id = db.insertEntry(name, 0, 0, date, 1, 9, -1, null, "birthdays");
        db.updateNewAppId((int) id);
        db.close();
        return id;
    }

    /** Plays the date dialog that the caller opened for a result: sets the date and saves. */
    private static Intent answer(Activity caller, int year, int month, int day) {
        ShadowActivity.IntentForResult ask = shadowOf(caller).getNextStartedActivityForResult();
        EditBirthdayDialog dialog = Robolectric.buildActivity(EditBirthdayDialog.class, ask.intent).setup().get();
        ((DatePicker) dialog.findViewById(R.id.birthdayPicker)).updateDate(year, month, day);
        // The picker's month counts from 0, so (1950, 2, 4) is saved as 1950-03-04.
        dialog.findViewById(R.id.btnOk).performClick();
        shadowOf(caller).receiveResult(ask.intent, Activity.RESULT_OK, shadowOf(dialog).getResultIntent());
        return ask.intent;
    }

    private void longPress(int position, int item) {
        ListView rows = rows();
        // The pressed row's view is built and passed to the listener; the menu item then picks 0
        // for edit or 1 for delete.
        rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getAdapter().getView(position, null, rows), position, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    /** "+" on the memory days asks a name, then a date; the new memory day is listed. */
    @Test
    public void memoryDayAddedThroughPlusIsListed() {
        openFromDrawer();
        // "+" first shows a name dialog whose view is the EditText itself; accepting it starts the
        // date dialog for a result.
        shadowOf(activity).clickMenuItem(R.id.action_plus);
        settle();
        AlertDialog name = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(name).getView()).setText("Grandpa");
        name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // The main activity is paused while the dialog activity runs and resumed after its result
        // arrives.
        main.pause();
        Intent asked = answer(activity, 1950, 2, 4);
        main.resume();

        // The date dialog was asked for event type 9.
        assertEquals(9, asked.getIntExtra("evtype", -1));
        assertEquals(1, rows().getAdapter().getCount());
        assertEquals("Grandpa", row(0).getName());
        assertEquals("1950-03-04", row(0).getBirthday());
    }

    /** Edit opens the entry's editor, whose date dialog changes the memory day's date. */
    @Test
    public void editChangesTheDate() {
        addMemoryDay("Grandpa", "1950-03-04");
        openFromDrawer();
        longPress(0, 0);
        // Edit starts the editor, not for a result, with event_type 9 in its extras.
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(9, edit.getIntExtra("event_type", -1));
        ChildActivity editor = Robolectric.buildActivity(ChildActivity.class, edit).setup().get();
        settle();
        // The editor opens its own date dialog for a result; (1951, 5, 7) is saved as 1951-06-07.
        answer(editor, 1951, 5, 7);
        settle();
        editor.finish();
        // The main activity is paused and resumed before the test reads the changed date.
        main.pause().resume();

        assertEquals("Grandpa", row(0).getName());
        assertEquals("1951-06-07", row(0).getBirthday());
    }

    /** Delete asks, then removes the memory day. */
    @Test
    public void deleteRemovesIt() {
        addMemoryDay("Grandpa", "1950-03-04");
        addMemoryDay("Grandma", "1952-08-09");
        openFromDrawer();
        // The order of the two rows is not fixed here, so Grandpa's position is looked up first.
        int grandpa = row(0).getName().equals("Grandpa") ? 0 : 1;
        longPress(grandpa, 1);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertEquals(1, rows().getAdapter().getCount());
        assertEquals("Grandma", row(0).getName());
    }

    /** A list made through newInstance, which gives no search arguments, shows every memory day. */
    @Test
    public void listMadeByNewInstanceShowsAll() {
        addMemoryDay("Grandpa", "1950-03-04");
        activity = Robolectric.buildActivity(BirthdayActivity.class).setup().get();
        // newInstance(0) passes no search arguments; the fragment is added under the tag rows()
        // looks for.
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, MemoryDaysReminder.newInstance(0), "MemoryDays").commitNow();
        assertEquals("Grandpa", row(0).getName());
    }

    /** The search box narrows the memory days by name. */
    @Test
    public void searchNarrowsTheList() {
        addMemoryDay("Grandpa", "1950-03-04");
        addMemoryDay("Uncle Tom", "1960-01-02");
        openFromDrawer();
        assertEquals(2, rows().getAdapter().getCount());
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.search).getActionView()).setQuery("Tom", false);

        // Setting the query without submitting already filters: "Tom" keeps only "Uncle Tom".
        assertEquals(1, rows().getAdapter().getCount());
        assertEquals("Uncle Tom", row(0).getName());
    }
}
