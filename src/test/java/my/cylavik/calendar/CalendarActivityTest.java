/*
 * Checks CalendarActivity against three rows in the current month: birthdays for Ann and Bob on
 * the 10th and a "mycelebrations" row on the 20th. Helpers find a day cell by its text in the view
 * tree, read its background fill color, and locate the ViewPager2 page fragment through its "f"
 * plus position tag. The tests cover month marks and counts, the day dialog and the screens its
 * items start, the year switch with twelve small months, and swiping across month and year
 * boundaries.
 */
package my.cylavik.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import java.time.Duration;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import my.cylavik.BirthdayEditor;
import my.cylavik.ChildActivity;
import my.cylavik.DBAdapter;
import my.cylavik.R;
import my.cylavik.util.DateUtility;

@RunWith(RobolectricTestRunner.class)
public class CalendarActivityTest {

    private final Calendar today = Calendar.getInstance();
    /**
     * Taken from the real clock, so the 10th and the 20th always fall in the month the activity
     * opens on. month is 0-based, as Calendar.MONTH is.
     */
    private final int year = today.get(Calendar.YEAR), month = today.get(Calendar.MONTH);
    private long ann;
    private long holiday;
    private CalendarActivity activity;

    /** Two birthdays on the 10th and a holiday on the 20th of this month, as app-only rows. */
    @Before
    public void fill() {
        DBAdapter db = DBAdapter.getInstance(RuntimeEnvironment.getApplication());
        db.open();
        // month is 0-based, hence the +1: in May, month is 4 and mm becomes "-05-".
        String mm = String.format("-%02d-", month + 1);
        ann = entry(db, "Ann", "1990" + mm + "10");
        // Both birthdays fall on the 10th, so that day's count must read 2.
        entry(db, "Bob", "0000" + mm + "10");
        // The returned row id is kept to match the id_holiday extra later.
        holiday = db.insertEntry("Spring day", 0, 0, "2000" + mm + "20", 1, 4, -1, null, "mycelebrations");
        db.close();
        activity = Robolectric.buildActivity(CalendarActivity.class).setup().get();
        idle();
    }

    /**
     * Inserts a birthday row and passes its id to updateNewAppId. The returned id is what the
     * "_id" extra must carry.
     */
    private static long entry(DBAdapter db, String name, String bday) {
        long id = db.insertEntry(name, 0, 0, bday, 1, 3, -1, null, "birthdays");
        db.updateNewAppId((int) id);
        return id;
    }

    private static void idle() {
        // Advances the looper clock by 3 seconds, so delayed posts such as page layout run as well
        // as ready ones.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    private String title() {
        return ((TextView) activity.findViewById(R.id.monthYearText)).getText().toString();
    }

    private ViewPager2 pager() {
        return activity.findViewById(R.id.calendarViewPager);
    }

    /** The TextView showing this day number under root, with the given id (or any id when 0). */
    private static TextView day(View root, int id, int day) {
        // Depth-first search that returns the first TextView whose text is the day number and
        // whose id matches, with id 0 matching any id. It returns null when nothing matches, which
        // makes fill() throw.
        if (root instanceof TextView && (id == 0 || root.getId() == id)
                && String.valueOf(day).contentEquals(((TextView) root).getText())) return (TextView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = day(((ViewGroup) root).getChildAt(i), id, day);
                if (found != null) return found;
            }
        }
        return null;
    }

    private View monthPage() {
        // ViewPager2's fragment adapter tags each page fragment "f" followed by its item id, which
        // this lookup takes to equal the current position.
        Fragment page = activity.getSupportFragmentManager().findFragmentByTag("f" + pager().getCurrentItem());
        return page.getView();
    }

    private int fill(TextView day) {
        // Reads the default color of the cell's GradientDrawable fill. A day with no entry, such
        // as the 11th, is expected to give 0.
        return ((GradientDrawable) day.getBackground()).getColor().getDefaultColor();
    }

    @Test
    public void currentMonthMarksDaysWithTheirCounts() {
        assertEquals(DateUtility.getMonthNames(java.util.Locale.getDefault())[month] + " " + year, title());
        TextView tenth = day(monthPage(), R.id.dayText, 10);
        // Birthdays mark the 10th green, the mycelebrations row marks the 20th red, and the 11th
        // stays unfilled.
        assertEquals(ContextCompat.getColor(activity, R.color.green), fill(tenth));
        // The count sits in the same cell as the day number, so it is found through the parent.
        TextView count = ((View) tenth.getParent()).findViewById(R.id.eventCountText);
        assertEquals(View.VISIBLE, count.getVisibility());
        assertEquals("2", count.getText().toString());
        assertEquals(ContextCompat.getColor(activity, R.color.red), fill(day(monthPage(), R.id.dayText, 20)));
        assertEquals(0, fill(day(monthPage(), R.id.dayText, 11)));
    }

    @Test
    public void tappedDayListsItsEventsAndOpensTheEntry() {
        ((View) day(monthPage(), R.id.dayText, 10).getParent()).performClick();
        idle();
        EventDialogFragment dialog = (EventDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("EventDialog");
        ListView list = dialog.getDialog().findViewById(R.id.eventsListView);
        assertEquals(2, list.getAdapter().getCount());
        // Position 0 must be Ann, since her row id is the one asserted in the extra.
        list.performItemClick(null, 0, 0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChildActivity.class.getName(), started.getComponent().getClassName());
        assertEquals((int) ann, started.getIntExtra("_id", -1));

        // Built from the started intent; the editor placed in android.R.id.content must receive
        // the same _id argument.
        ChildActivity child = Robolectric.buildActivity(ChildActivity.class, started).setup().get();
        idle();
        Fragment editor = child.getSupportFragmentManager().findFragmentById(android.R.id.content);
        assertTrue(editor instanceof BirthdayEditor);
        assertEquals((int) ann, editor.getArguments().getInt("_id"));
    }

    @Test
    public void tappedHolidayOpensItsContacts() {
        ((View) day(monthPage(), R.id.dayText, 20).getParent()).performClick();
        idle();
        EventDialogFragment dialog = (EventDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("EventDialog");
        ListView list = dialog.getDialog().findViewById(R.id.eventsListView);
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        // The single item is the 20th's row; its intent carries selectItem 0 and the row's id as
        // id_holiday.
        assertEquals(0, started.getIntExtra("selectItem", -1));
        assertEquals((int) holiday, started.getIntExtra("id_holiday", -1));
    }

    @Test
    public void yearSwitchShowsTwelveMonthsWithTheSameDaysMarked() {
        ((Switch) activity.findViewById(R.id.switchView)).setChecked(true);
        idle();
        assertEquals(String.valueOf(year), title());
        YearFragment page = null;
        // Several YearFragments can exist for neighbouring pages, so the shown one whose year
        // argument is this year is picked.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof YearFragment && f.getView() != null && f.getView().isShown()
                    && f.getArguments().getInt("year") == year) page = (YearFragment) f;
        }
        assertNotNull(page);
        int[] months = {R.id.month_1, R.id.month_2, R.id.month_3, R.id.month_4, R.id.month_5, R.id.month_6,
                R.id.month_7, R.id.month_8, R.id.month_9, R.id.month_10, R.id.month_11, R.id.month_12};
        for (int id : months) assertTrue(((TextView) page.getView().findViewById(id).findViewById(R.id.month_name)).getText().length() > 0);
        // Indexed by the 0-based month, so month 0 uses month_1.
        View thisMonth = page.getView().findViewById(months[month]).findViewById(R.id.days_grid);
        TextView tenth = day(thisMonth, 0, 10);
        assertEquals(ContextCompat.getColor(activity, R.color.green), fill(tenth));
        // A positive height shows the cell was actually laid out, not just created.
        assertTrue(tenth.getHeight() > 0);
        assertEquals(ContextCompat.getColor(activity, R.color.red), fill(day(thisMonth, 0, 20)));
    }

    @Test
    public void swipeChangesTheMonthAndTheYear() {
        swipe();
        // December wraps: month 11 gives next 0 and a title with year + 1.
        int next = (month + 1) % 12;
        assertEquals(DateUtility.getMonthNames(java.util.Locale.getDefault())[next] + " " + (next == 0 ? year + 1 : year), title());
        ((Switch) activity.findViewById(R.id.switchView)).setChecked(true);
        idle();
        // In year mode, one swipe moves a whole year.
        swipe();
        assertEquals(String.valueOf(year + 1), title());
    }

    private void swipe() {
        ViewPager2 pager = pager();
        pager.beginFakeDrag();
        // Dragging left by 60% of the width, past the halfway point, makes the release settle on
        // the next page instead of snapping back.
        pager.fakeDragBy(-pager.getWidth() * 0.6f);
        pager.endFakeDrag();
        idle();
    }
}
