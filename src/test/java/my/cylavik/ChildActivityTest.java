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
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class ChildActivityTest {

    private static Fragment shown(ChildActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /** selectItem 0: the holiday's contacts; "+" adds contacts to that same holiday. */
    @Test
    public void holidayContactsAndPlusForTheSameHoliday() {
        // the list's contact sync runs in place, not on a thread racing the list's own reads
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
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
}
