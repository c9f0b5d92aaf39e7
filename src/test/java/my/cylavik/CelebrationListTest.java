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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import my.cylavik.view.helper.BirthContact;

@RunWith(RobolectricTestRunner.class)
public class CelebrationListTest {

    private ChildActivity activity;
    private int ann, bob;

    @Before
    public void setUp() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        PhoneContacts.install();
        ann = PhoneContacts.add("Ann", "3", "1990-05-01");
        bob = PhoneContacts.add("Bob", "3", "1985-07-02");
        PhoneContacts.add("Cid");
    }

    private void open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChildActivity.class)
                .putExtra("selectItem", 0).putExtra("id_holiday", 5).putExtra("name", "Spring day");
        activity = Robolectric.buildActivity(ChildActivity.class, intent).setup().get();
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
            if (item instanceof BirthContact) names.add(((BirthContact) item).getContact().getName());
            if (item instanceof BirthdayBean) names.add(((BirthdayBean) item).getName());
        }
        return names;
    }

    private static void yes() {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** "+" adds two contacts to the holiday; its list shows both, and deleting one leaves the other. */
    @Test
    public void contactsAddedThroughPlusAreListedAndOneIsDeleted() {
        open();
        shadowOf(activity).clickMenuItem(1);
        ListView add = shown();
        assertEquals(List.of("Ann", "Bob", "Cid"), names(add));
        add.performItemClick(null, 1, 1);
        yes();
        assertEquals(List.of("Bob", "Cid"), names(add));
        add.performItemClick(null, 1, 1);
        yes();

        activity.onBackPressed();
        ListView list = shown();
        assertEquals(List.of("Ann", "Bob"), names(list));
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(0, null, list), 0, 0);
        // without a phone number the menu is: greeting, delete, delete all
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(List.of("Bob"), names(shown()));
    }

    /** Delete all empties the holiday's list after the question. */
    @Test
    public void deleteAllEmptiesTheList() {
        DBAdapter db = DBAdapter.getInstance(RuntimeEnvironment.getApplication());
        db.open();
        db.insertContactHoliday("Ann", ann, 5);
        db.insertContactHoliday("Bob", bob, 5);
        db.close();
        open();
        ListView list = shown();
        assertEquals(2, list.getAdapter().getCount());
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(0, null, list), 0, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        yes();
        assertEquals(0, shown().getAdapter().getCount());
    }
}
