package my.cylavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChildActivityTest {

    private static Fragment shown(ChildActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /** selectItem 0: the holiday's contacts; "+" adds contacts to that same holiday. */
    @Test
    public void holidayContactsAndPlusForTheSameHoliday() {
        PhoneContacts.install();
        // the start passes its extras as strings
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChildActivity.class)
                .putExtra("selectItem", "0").putExtra("id_holiday", "5").putExtra("name", "Spring day");
        ChildActivity activity = Robolectric.buildActivity(ChildActivity.class, intent).setup().get();
        Fragment list = shown(activity);
        assertTrue(list instanceof CelebrationList);
        assertEquals(5, list.getArguments().getInt("id_holiday"));
        assertEquals("Spring day", activity.getTitle().toString());

        shadowOf(activity).clickMenuItem(1);
        Fragment add = shown(activity);
        assertTrue(add instanceof UnknownCelebrationList);
        assertEquals(5, add.getArguments().getInt("id_holiday"));
    }

    /** selectItem 3: the entry's events; a long row id (as the calendar passes it) arrives as the int the editor reads. */
    @Test
    public void entryEditorGetsIntIds() {
        DBAdapter db = DBAdapter.getInstance(RuntimeEnvironment.getApplication());
        db.open();
        long id = db.insertEntry("Ann", 0, 0, "1990-05-01", 1, 3, -1, null, "birthdays");
        db.updateNewAppId((int) id);
        db.close();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChildActivity.class)
                .putExtra("selectItem", 3).putExtra("action", "view").putExtra("_id", id)
                .putExtra("contact_id", 0).putExtra("app_id", (int) id).putExtra("name", "Ann");
        ChildActivity activity = Robolectric.buildActivity(ChildActivity.class, intent).setup().get();
        Fragment editor = shown(activity);
        assertTrue(editor instanceof BirthdayEditor);
        assertEquals((int) id, editor.getArguments().getInt("_id"));
        assertEquals((int) id, editor.getArguments().getInt("app_id"));
        assertEquals("view", editor.getArguments().getString("action"));
    }
}
