/*
 * Drives the contact import end to end under Robolectric. Three phone contacts are added and one
 * of them is first written to the app's database. The activity that the settings screen's
 * "syncActivity" preference starts is then built from that intent. The test checks that the list
 * offers only the two contacts not yet saved, ticks Ann's row, and confirms through the
 * action_plus menu item and its dialog. Reading the database back, it expects exactly the earlier
 * row plus the ticked one.
 */
package my.cylavik;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.ListView;

import androidx.preference.PreferenceFragmentCompat;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class SyncActivityTest {

    @Before
    public void setUp() {
        // AsyncTask work runs inline on the calling thread, so background loading completes inside
        // the looper idles below rather than racing them.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        PhoneContacts.install();
    }

    /** Opened from the settings, the import lists the contacts' dates not yet in the app and saves only the ticked one. */
    @Test
    public void importListsNewDatesAndSavesOnlyTickedEntries() throws Exception {
        PhoneContacts.add("Ann", "3", "1990-05-01");
        PhoneContacts.add("Bob", "1", "2010-07-02");
        // Only Cid's contact id is kept, because Cid alone is also written to the database. That
        // makes Cid the contact already in the app.
        int cid = PhoneContacts.add("Cid", "3", "1985-07-02");
        DBAdapter db = DBAdapter.getInstance(RuntimeEnvironment.getApplication());
        db.open();
        db.syncEntries("Cid", cid, 0, "1985-07-02", 1, 3, -1, null, 0);
        db.close();
        PreferenceWindow settings = Robolectric.setupActivity(PreferenceWindow.class);
        // Runs pending main-thread work so the preference fragment is in place before it is looked
        // up.
        shadowOf(Looper.getMainLooper()).idle();
        ((PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(android.R.id.content))
                .findPreference("syncActivity").performClick();
        // Robolectric only records the started intent, so SyncActivity is built from it and
        // receives whatever the preference put into it.
        Intent open = shadowOf(settings).getNextStartedActivity();
        SyncActivity sync = Robolectric.buildActivity(SyncActivity.class, open).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        ListView rows = sync.findViewById(android.R.id.list);
        // Two of the three contacts: Cid is left out because its row already exists.
        assertEquals(2, rows.getAdapter().getCount());
        // Row order is not fixed by the test, so the loop finds Ann's position; the remaining row
        // must then carry Bob's date.
        int ann = -1;
        for (int i = 0; i < 2; i++) {
            BirthdayBean entry = (BirthdayBean) rows.getAdapter().getItem(i);
            if (entry.getName().equals("Ann")) {
                ann = i;
                assertEquals("1990-05-01", entry.getBirthday());
            } else {
                assertEquals("2010-07-02", entry.getBirthday());
            }
        }
        // A row view is built for Ann's position and its chkReminder view is clicked, which ticks
        // Ann while Bob stays unticked.
        rows.getAdapter().getView(ann, null, rows).findViewById(R.id.chkReminder).performClick();
        // The menu item opens a confirmation dialog; its positive button starts the save, and
        // idling lets it finish.
        shadowOf(sync).clickMenuItem(R.id.action_plus);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        db.open();
        Cursor saved = db.getAllEntriesForView(0, 0, 0);
        List<String> names = new ArrayList<>();
        while (saved.moveToNext()) names.add(saved.getString(saved.getColumnIndex("name")));
        saved.close();
        db.close();
        // Sorted because cursor order is not asserted. Expecting Ann and Cid shows that the
        // unticked Bob was not saved and that Cid was not duplicated.
        names.sort(null);
        assertEquals(List.of("Ann", "Cid"), names);
    }
}
