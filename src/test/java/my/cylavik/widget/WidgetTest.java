/*
 * Exercises the one-event, three-event and icon home-screen widgets and their configuration screen
 * under Robolectric's AppWidgetManager shadow. Tests insert DBAdapter rows dated relative to today
 * and create a widget, which runs its provider's update. They then read the texts, colours and
 * click intents of the resulting views. Preferences in widget_pref, keyed by widget id, carry each
 * widget's theme, size, colours and holiday choice, and changing them needs update afterwards.
 */
package my.cylavik.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import my.cylavik.BirthdayActivity;
import my.cylavik.DBAdapter;
import my.cylavik.R;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppWidgetManager manager = AppWidgetManager.getInstance(app);

    private static Calendar inDays(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, days);
        return c;
    }

    /** An app-only row (or a holiday) whose next date is in the given number of days. */
    private void entry(String name, String year, int days, int reminder, int type, String table) {
        Calendar c = inDays(days);
        // Calendar.MONTH counts from 0, hence the +1, and %02d pads to two digits, so year "0000"
        // and 1 day give tomorrow as a yearless yyyy-MM-dd.
        String bday = year + String.format(Locale.US, "-%02d-%02d", c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
        // Reminder 0 keeps a row out of the widgets, as Silent and F show; type 4 rows go in
        // TABLE_HOLIDAYS and type 9 marks a memory day.
        DBAdapter.getInstance(app).insertEntry(name, 0, 1, bday, reminder, type, -1, null, table);
    }

    private void entry(String name, int days, int reminder) {
        // A reminded birthday (type 3) in 1990, so an age is the difference from that year.
        entry(name, "1990", days, reminder, 3, DBAdapter.TABLE_BIRTHDAYS);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Depth-first, parent before children, so views come in layout order.
     */
    private static void collect(View v, List<View> out) {
        out.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    /** Sets the open colour picker's sliders in their order (hue, saturation, value, alpha) and presses OK. */
    private static void pick(int... progress) {
        List<View> views = new ArrayList<>();
        collect(ShadowDialog.getLatestDialog().getWindow().getDecorView(), views);
        int i = 0;
        // Sliders are set in tree order and the first Button met is pressed, so this relies on the
        // dialog placing OK before any other button.
        for (View v : views) if (v instanceof SeekBar && i < progress.length) ((SeekBar) v).setProgress(progress[i++]);
        for (View v : views) if (v instanceof Button) { v.performClick(); return; }
    }

    /** The update the system sends (a broadcast here would also reach the other provider, as Robolectric matches by filter). */
    private void update(int id) {
        shadowOf(manager).getAppWidgetProviderFor(id).onUpdate(app, manager, new int[]{id});
    }

    @Test
    public void oneEventWidgetShowsTheNextRemindedEntryAndOpensTheList() {
        entry("Later", 20, 1);
        entry("Anna", 1, 1);
        entry("Silent", 0, 0);
        // Creating the widget runs the provider's update, so its view is filled without calling
        // update.
        int id = shadowOf(manager).createWidget(MyWidgetProvider.class, R.layout.widget_layout);
        View view = shadowOf(manager).getViewFor(id);

        // Anna, tomorrow, wins over Silent, today, because Silent has reminder 0, and over Later
        // at 20 days.
        assertEquals("Anna", text(view, R.id.txtName));
        assertEquals("Tomorrow", text(view, R.id.txtBirthdayText));
        Calendar next = inDays(1);
        assertEquals(String.valueOf(next.get(Calendar.YEAR) - 1990), text(view, R.id.age));
        // The date line shows the birth date itself, year 1990 included, in the device's short
        // date format.
        next.set(Calendar.YEAR, 1990);
        assertEquals(DateFormat.getDateFormat(app).format(next.getTime()), text(view, R.id.evType));

        view.performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(BirthdayActivity.class.getName(), started.getComponent().getClassName());
        // The click intent carries the widget id.
        assertEquals(id, started.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
    }

    /** Theme 3 lists by date; holidays and memory days stay out unless chosen; a missing third says so. */
    @Test
    public void threeEventWidgetListsInDateOrderWithoutUnchosenKinds() {
        entry("Second", 4, 1);
        entry("First", 0, 1);
        entry("Memory", "1990", 2, 1, 9, DBAdapter.TABLE_BIRTHDAYS);
        entry("Holiday", "0000", 1, 1, 4, DBAdapter.TABLE_HOLIDAYS);
        int id = shadowOf(manager).createWidget(MyWidgetProvider.class, R.layout.widget_layout);
        // The theme is read at update, so it is set before calling update.
        app.getSharedPreferences("widget_pref", 0).edit().putInt("widget_theme_" + id, 3).commit();
        update(id);
        View view = shadowOf(manager).getViewFor(id);

        assertEquals("First", text(view, R.id.txtName1));
        assertEquals("Today", text(view, R.id.txtBirthdayText1));
        assertEquals("Second", text(view, R.id.txtName2));
        assertEquals("in 4 days", text(view, R.id.txtBirthdayText2));
        // Memory (type 9) and Holiday are left out, so the third slot shows the empty text.
        assertEquals("No entries", text(view, R.id.txtName3));
    }

    @Test
    public void iconWidgetCountsTodayTomorrowAndTheWeekAndOpensTheList() {
        entry("A", 0, 1);
        entry("B", 1, 1);
        entry("C", "0000", 1, 1, 3, DBAdapter.TABLE_BIRTHDAYS);
        entry("D", 6, 1);
        entry("E", 9, 1);
        entry("F", 1, 0);
        int id = shadowOf(manager).createWidget(MyWidgetIconProvider.class, R.layout.widget_icon_layout);
        // Today: A. Tomorrow: B and the yearless C. Week: only D, so today's and tomorrow's are
        // not counted again, E at 9 days is beyond it, and F has reminder 0.
        View view = shadowOf(manager).getViewFor(id);

        assertEquals("1", text(view, R.id.numsBDays));
        assertEquals("2", text(view, R.id.nums1days));
        assertEquals("1", text(view, R.id.nums7days));
        assertEquals(View.VISIBLE, view.findViewById(R.id.nums7days).getVisibility());

        view.performClick();
        assertEquals(BirthdayActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void iconWidgetCountsHolidaysWhenChosen() {
        entry("Holiday", "0000", 0, 1, 4, DBAdapter.TABLE_HOLIDAYS);
        int id = shadowOf(manager).createWidget(MyWidgetIconProvider.class, R.layout.widget_icon_layout);
        // Holidays need this per-widget flag, whose key joins the id with no underscore.
        app.getSharedPreferences("widget_pref", 0).edit().putBoolean("widget_holiday_show" + id, true).commit();
        update(id);

        assertEquals("1", text(shadowOf(manager).getViewFor(id), R.id.numsBDays));
    }

    @Test
    public void configSavesThemeColoursSizeAndHolidaysAndTheWidgetUsesThem() {
        entry("Anna", 3, 1);
        entry("Holiday", "0000", 0, 1, 4, DBAdapter.TABLE_HOLIDAYS);
        int id = shadowOf(manager).createWidget(MyWidgetProvider.class, R.layout.widget_layout);
        Intent intent = new Intent(app, WidgetConfig.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        WidgetConfig config = Robolectric.buildActivity(WidgetConfig.class, intent).setup().get();

        Spinner theme = config.findViewById(R.id.catspin);
        // Spinner position 1 is saved as theme 2.
        theme.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        config.findViewById(R.id.sizefont).performClick();
        // Item 5 of the size list is saved as 22.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(5);
        config.findViewById(R.id.shapecolor).performClick();
        // Item 2 of the shape menu opens the colour picker that pick fills.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        // Hue 120 at full saturation, half value and full alpha comes out as Color.rgb(0, 128, 0),
        // half of 255 rounded up.
        pick(120, 100, 50, 255);
        config.findViewById(R.id.textcolor).performClick();
        // Hue 0 with full saturation and value is red; the alpha slider is left as it was.
        pick(0, 100, 100);
        ((CheckBox) config.findViewById(R.id.celebrShow)).setChecked(true);
        // The save button is taken to be the last child of the spinner's form.
        ViewGroup form = (ViewGroup) theme.getParent();
        form.getChildAt(form.getChildCount() - 1).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
        assertTrue(config.isFinishing());
        SharedPreferences sp = app.getSharedPreferences("widget_pref", 0);
        assertEquals(2, sp.getInt("widget_theme_" + id, 0));
        assertEquals(22f, sp.getFloat("widget_textsize_" + id, 0), 0);
        int green = Color.rgb(0, 128, 0);
        View view = shadowOf(manager).getViewFor(id);
        assertEquals(green, ((ColorDrawable) view.getBackground()).getColor());
        TextView name = view.findViewById(R.id.txtName1);
        // With holidays chosen, the holiday (today) takes the first line ahead of Anna in 3 days.
        assertEquals("Holiday", name.getText().toString());
        assertEquals(Color.RED, name.getCurrentTextColor());
        // 22 is in sp, so the view holds 22 × scaledDensity pixels.
        assertEquals(22f * app.getResources().getDisplayMetrics().scaledDensity, name.getTextSize(), 0.01);
        assertEquals("Anna", text(view, R.id.txtName2));
    }
}
