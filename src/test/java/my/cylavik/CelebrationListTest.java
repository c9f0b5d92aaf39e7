/*
 * Checks the holiday screen, ChildActivity, under Robolectric. setUp seeds three contacts, two
 * with birth dates and one without, and runs AsyncTask work inline. Each test starts the screen
 * from holiday(), whose extras are all strings, and reads the names back through shown() and
 * names(). shown() first drains the main looper, so pending fragment changes and posted updates
 * land before the ListFragment in android.R.id.content is read. names() accepts both BirthContact
 * and BirthdayBean items, because the lists shown here may hold either type.
 */
package my.cylavik;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import my.cylavik.view.helper.BirthContact;

@RunWith(RobolectricTestRunner.class)
public class CelebrationListTest {

    private ChildActivity activity;

    @Before
    public void setUp() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        PhoneContacts.install();
        PhoneContacts.add("Ann", "3", "1990-05-01");
        PhoneContacts.add("Bob", "3", "1985-07-02");
        // Cid has no birth date, so his long-press menu lacks the phone entries.
        PhoneContacts.add("Cid");
    }

    private ListView shown() {
        shadowOf(Looper.getMainLooper()).idle();
        return ((ListFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content)).getListView();
    }

    private static List<String> names(ListView rows) {
        List<String> names = new ArrayList<>();
        ListAdapter adapter = rows.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // Items of any other type are skipped, so the result can be shorter than the adapter's
            // count.
            if (item instanceof BirthContact) names.add(((BirthContact) item).getContact().getName());
            if (item instanceof BirthdayBean) names.add(((BirthdayBean) item).getName());
        }
        return names;
    }

    private static void yes() {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent holiday() {
        return new Intent(RuntimeEnvironment.getApplication(), ChildActivity.class)
                .putExtra("selectItem", "0").putExtra("id_holiday", "5").putExtra("name", "Spring day");
    }

    /** Two contacts of one name, each in the holiday, both stay in it. */
    @Test
    public void twoContactsOfOneNameStayInTheHoliday() throws Exception {
        DBAdapter db = DBAdapter.getInstance(RuntimeEnvironment.getApplication());
        db.open();
        // Two separate contacts share the name Dora; each gets its own id from PhoneContacts.add
        // and is put into holiday 5.
        db.insertContactHoliday("Dora", PhoneContacts.add("Dora"), 5);
        db.insertContactHoliday("Dora", PhoneContacts.add("Dora"), 5);
        db.close();
        activity = Robolectric.buildActivity(ChildActivity.class, holiday()).setup().get();
        // Both appear, so entries of one name are not merged.
        assertEquals(List.of("Dora", "Dora"), names(shown()));
    }

    /** The phone is turned while the holiday's sync still runs: the new screen shows the list. */
    @Test
    public void turnedDuringTheSyncShowsTheList() throws Exception {
        DBAdapter db = DBAdapter.getInstance(RuntimeEnvironment.getApplication());
        db.open();
        db.insertContactHoliday("Dora", PhoneContacts.add("Dora"), 5);
        db.close();
        List<Runnable> sync = new ArrayList<>();
        // Queues the holiday's sync so that it runs only after the recreate below.
        ShadowPausedAsyncTask.overrideExecutor(sync::add);
        ActivityController<ChildActivity> screen = Robolectric.buildActivity(ChildActivity.class, holiday()).setup();
        activity = screen.recreate().get();
        while (!sync.isEmpty()) sync.remove(0).run();
        assertEquals(List.of("Dora"), names(shown()));
    }

    /**
     * The holiday's screen (its extras as strings, as the start passes them): "+" adds contacts to that
     * holiday; its list shows them, deleting one leaves the others, and delete all empties it.
     */
    @Test
    public void contactsAddedThroughPlusAreListedThenDeletedOneOrAll() {
        activity = Robolectric.buildActivity(ChildActivity.class, holiday()).setup().get();
        // The title comes from the "name" extra.
        assertEquals("Spring day", activity.getTitle().toString());
        // Menu item 1 opens the list of contacts that can be added.
        shadowOf(activity).clickMenuItem(1);
        ListView add = shown();
        assertEquals(List.of("Ann", "Bob", "Cid"), names(add));
        for (int added = 0; added < 3; added++) {
            add.performItemClick(null, 1, 1);
            // Each tap asks for confirmation; yes() accepts it, and after three adds nothing is
            // left to add.
            yes();
        }
        assertEquals(List.of(), names(add));

        // Back leaves the adding list and returns to the holiday's own list, which now holds all
        // three.
        activity.onBackPressed();
        ListView list = shown();
        assertEquals(List.of("Ann", "Bob", "Cid"), names(list));
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(0, null, list), 0, 0);
        // without a phone number the menu is: greeting, delete, delete all
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        list = shown();
        assertEquals(List.of("Bob", "Cid"), names(list));
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(0, null, list), 0, 0);
        // Index 2 is "delete all", which then asks for confirmation.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        yes();
        assertEquals(0, shown().getAdapter().getCount());
    }
}
