/*
 * Drives the CelebrationReminder list fragment inside a bare FragmentActivity under Robolectric.
 * Tests seed holidays straight into the shared DBAdapter instance, then build the screen through
 * show, and seeding always comes before show. A new holiday goes through a real EditBirthdayDialog
 * whose result is fed back to the host activity. Edit and delete go through the long-press menu,
 * and a row click starts ChildActivity with the holiday's extras.
 */
package my.cylavik;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CelebrationReminderTest {

    /**
     * Set by show; tests read started activities and delivered results from it through its shadow.
     */
    private FragmentActivity activity;

    /**
     * Commits the fragment with the action and search text as its arguments, then idles the main
     * looper so work posted during creation has run before the test reads the list; an empty
     * search string gives the unfiltered list.
     */
    private CelebrationReminder show(int action, String search) {
        activity = Robolectric.setupActivity(FragmentActivity.class);
        CelebrationReminder list = new CelebrationReminder();
        Bundle args = new Bundle();
        args.putInt("action", action);
        args.putString("name", search);
        list.setArguments(args);
        // commitNow attaches the fragment to the content view at once rather than on a later pass.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, list).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    /**
     * Opens and closes the shared adapter around one insert into the "mycelebrations" table and
     * returns the new row id, which tests use to attach contacts or to name the row in an edit
     * result; the name goes in both the first and the eighth argument.
     */
    private long addHoliday(String name, String date) {
        DBAdapter db = DBAdapter.getInstance(RuntimeEnvironment.getApplication());
        db.open();
        long id = db.insertEntry(name, 0, 0, date, 1, 4, -1, name, "mycelebrations");
        db.close();
        return id;
    }

    /** Action 2: the year-less dialog; its answer becomes a holiday that opens its contacts. */
    @Test
    public void addedHolidayIsListedAndOpensItsContacts() {
        // With the CREATE_HOLIDAY action the fragment starts the dialog for a result straight
        // away, before any row exists.
        CelebrationReminder list = show(BirthdayActivity.CREATE_HOLIDAY, "");
        ShadowActivity.IntentForResult ask = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(EditBirthdayDialog.class.getName(), ask.intent.getComponent().getClassName());
        // A new holiday asks with action 2; the edit test below sees 3 for an existing one.
        assertEquals(2, ask.intent.getIntExtra("action", -1));

        // the user types the name and picks the day in the real dialog
        EditBirthdayDialog dialog = Robolectric.buildActivity(EditBirthdayDialog.class, ask.intent).setup().get();
        ((EditText) dialog.findViewById(R.id.labelText)).setText("Spring day");
        ((DatePicker) dialog.findViewById(R.id.birthdayPicker)).updateDate(2000, 2, 8);
        // OK sets the dialog's result intent, and receiveResult hands it to the host activity,
        // which routes it to the fragment.
        dialog.findViewById(R.id.btnOk).performClick();
        shadowOf(activity).receiveResult(ask.intent, Activity.RESULT_OK, shadowOf(dialog).getResultIntent());
        ListView rows = list.getListView();
        assertEquals(1, rows.getAdapter().getCount());
        BirthdayBean holiday = (BirthdayBean) rows.getAdapter().getItem(0);
        assertEquals("Spring day", holiday.getName());
        // The picker was set to March 8 2000 (month index 2 counts from 0), yet the stored date
        // has year 0000.
        assertEquals("0000-03-08", holiday.getBirthday());

        // A click at position 0 starts ChildActivity with selectItem 0, the row id narrowed to
        // int, and the holiday's name.
        rows.performItemClick(null, 0, 0);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChildActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(0, open.getIntExtra("selectItem", -1));
        assertEquals((int) holiday.getRowId(), open.getIntExtra("id_holiday", -1));
        assertEquals("Spring day", open.getStringExtra("name"));
    }

    /** Edit renames and moves the holiday (its name is the dialog's label). */
    @Test
    public void editChangesNameAndDate() {
        long id = addHoliday("Spring day", "0000-03-08");
        CelebrationReminder list = show(0, "");
        ListView rows = list.getListView();
        // The long-press listener is called directly, then the first item of the menu dialog it
        // raises is picked; the delete test shows item 1 is delete.
        rows.getOnItemLongClickListener().onItemLongClick(rows, null, 0, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowActivity.IntentForResult ask = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(3, ask.intent.getIntExtra("action", -1));
        assertEquals("Spring day", ask.intent.getStringExtra("evlabel"));

        // A hand-built answer in place of the dialog's: rowId names the row to update, evlabel the
        // new name and birthday the new date.
        Intent answer = new Intent().putExtra("birthday", "0000-03-09").putExtra("reminder", false)
                .putExtra("evlabel", "Spring feast").putExtra("rowId", id);
        shadowOf(activity).receiveResult(ask.intent, Activity.RESULT_OK, answer);
        BirthdayBean holiday = (BirthdayBean) list.getListView().getAdapter().getItem(0);
        assertEquals("Spring feast", holiday.getName());
        assertEquals("0000-03-09", holiday.getBirthday());
    }

    /** Delete removes the holiday and its contacts. */
    @Test
    public void deleteRemovesHolidayAndItsContacts() {
        long id = addHoliday("Spring day", "0000-03-08");
        DBAdapter db = DBAdapter.getInstance(RuntimeEnvironment.getApplication());
        db.open();
        // A contact tied to the holiday's id, which the delete must remove along with the holiday.
        db.insertContactHoliday("Ann", 7, (int) id);
        db.close();
        CelebrationReminder list = show(0, "");
        ListView rows = list.getListView();
        rows.getOnItemLongClickListener().onItemLongClick(rows, null, 0, 0);
        // Delete raises a confirmation; its positive button does the delete, and the looper is
        // idled so the list refresh has run.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, list.getListView().getAdapter().getCount());
        db.open();
        // No contacts left for the old id shows the delete reached the contact rows too.
        Cursor contacts = db.getAllHolidayForView((int) id);
        assertEquals(0, contacts.getCount());
        contacts.close();
        db.close();
    }

    /** The search text narrows the list. */
    @Test
    public void searchNarrowsTheList() {
        addHoliday("Spring day", "0000-03-08");
        addHoliday("New Year", "0000-01-01");
        // Lower-case "spr" still matches "Spring day" and leaves "New Year" out.
        CelebrationReminder list = show(0, "spr");
        assertEquals(1, list.getListView().getAdapter().getCount());
    }
}
