/*
 * Hosts CalendarContainerFragment in a plain FragmentActivity and checks it through the
 * application's shared view model. The first test inserts one mycelebrations row on the 20th,
 * waits until getMainDataList2 holds a value, and expects that day in the current month's page to
 * be filled red. The second test moves the pager one page on, pushes an empty list into the view
 * model as a reload, and expects the pager to stay on that page.
 */
package my.cylavik.calendar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.widget.ViewPager2;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import my.cylavik.DBAdapter;
import my.cylavik.MyBirthday;
import my.cylavik.R;

@RunWith(RobolectricTestRunner.class)
public class CalendarContainerFragmentTest {

    /** The container loads the entries through DataLoader (off the main thread) and marks their day. */
    @Test
    public void loadsTheEntriesAndMarksTheirDay() throws Exception {
        Calendar today = Calendar.getInstance();
        int month = today.get(Calendar.MONTH);
        DBAdapter db = DBAdapter.getInstance(RuntimeEnvironment.getApplication());
        db.open();
        db.insertEntry("Spring day", 0, 0, String.format("2000-%02d-20", month + 1), 1, 4, -1, null, "mycelebrations");
        db.close();

        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, new CalendarContainerFragment()).commitNow();
        MyBirthday app = (MyBirthday) activity.getApplication();
        // Sleeping before each idle lets results posted from the loader's thread reach the main
        // looper. The loop ends at the first non-null value or after 100 rounds, about 5 seconds;
        // a value still null then makes the size check throw.
        for (int i = 0; i < 100 && app.getSharedViewModel().getMainDataList2().getValue() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Gives pending and delayed page work 3 seconds of looper time so the month grid is drawn.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        // Exactly one entry: the database holds only the row inserted above.
        assertEquals(1, app.getSharedViewModel().getMainDataList2().getValue().size());
        // The pager position counts months from January 1900, e.g. May 2024 is (2024 − 1900) × 12
        // + 4 = 1492.
        int page = (today.get(Calendar.YEAR) - 1900) * 12 + month;
        View grid = activity.getSupportFragmentManager().findFragmentByTag("f" + page).getView();
        TextView twentieth = null;
        // Scans the grid's touchable views for a dayText reading "20". twentieth stays null if
        // none is found, and the color check then throws.
        for (View v : grid.findViewById(R.id.calendarRecyclerView).getTouchables()) {
            TextView day = v.findViewById(R.id.dayText);
            if (day != null && "20".contentEquals(day.getText())) twentieth = day;
        }
        assertEquals(ContextCompat.getColor(activity, R.color.red),
                ((GradientDrawable) twentieth.getBackground()).getColor().getDefaultColor());
    }

    /** A data reload after the user paged to another month leaves the pager on that month. */
    @Test
    public void aReloadKeepsTheMonthTheUserPagedTo() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, new CalendarContainerFragment()).commitNow();
        ViewPager2 pager = activity.findViewById(R.id.calendarViewPager);
        // One page past wherever the pager starts.
        int next = pager.getCurrentItem() + 1;
        // Passing false jumps straight to the page with no animation, so no idling is needed
        // before the reload.
        pager.setCurrentItem(next, false);

        ((MyBirthday) activity.getApplication()).getSharedViewModel().setMainDataList2(new ArrayList<>());
        shadowOf(Looper.getMainLooper()).idle();

        // The reload must leave the pager on the page the user moved to, not reset it.
        assertEquals(next, pager.getCurrentItem());
    }
}
