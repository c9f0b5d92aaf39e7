/*
 * Checks the settings screen PreferenceWindow both on its own and reached from the main list's
 * drawer. toggleFromList plays the whole trip: open settings from the drawer, stop the list, click
 * one preference, destroy settings and bring the list back. It returns either the same activity or
 * the one the list restarted into. Tests cover the dark theme, the memory-days drawer row, hiding
 * entries without a reminder, the daily alarm and the stored reminder time.
 */
package my.cylavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.ListFragment;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PreferenceWindowTest {

    /** A night-mode change recreates every live AppCompat activity: forget those that earlier tests left. */
    @Before
    public void forgetActivitiesOfEarlierTests() throws Exception {
        // Reads AppCompatDelegate's static collection of live delegates by reflection; clearing it
        // drops activities from earlier tests in this process so a night-mode change here leaves
        // them alone.
        java.lang.reflect.Field delegates = AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
        delegates.setAccessible(true);
        ((java.util.Collection<?>) delegates.get(null)).clear();
    }

    /**
     * Idles first so the preference fragment's commit has run before it is looked up in the
     * content view.
     */
    private static PreferenceFragmentCompat open(PreferenceWindow activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /** From the list's drawer to the settings, clicks the setting, back to the list: the list then shown. */
    private static BirthdayActivity toggleFromList(ActivityController<BirthdayActivity> list, String key) {
        ListView drawer = list.get().findViewById(R.id.left_drawer);
        // Settings is the second-to-last drawer row.
        int settingsRow = drawer.getCount() - 2;
        drawer.performItemClick(drawer.getAdapter().getView(settingsRow, null, drawer), settingsRow, settingsRow);
        Intent intent = shadowOf(list.get()).getNextStartedActivity();
        // The list is paused and stopped before settings starts, and later restarted and resumed,
        // the order one activity covering another would give.
        list.pause().stop();
        ActivityController<PreferenceWindow> settings = Robolectric.buildActivity(PreferenceWindow.class, intent).setup();
        open(settings.get()).findPreference(key).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        settings.pause().stop().destroy();
        list.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        // If the list finished itself on return, the intent it started is built into a new
        // activity.
        if (!list.get().isFinishing()) return list.get();
        return Robolectric.buildActivity(BirthdayActivity.class, shadowOf(list.get()).getNextStartedActivity()).setup().get();
    }

    /**
     * Polls up to 500 times, 10 ms apart (about five seconds), idling the looper each time until
     * the adapter is set; it returns null if none arrives.
     */
    private static ListAdapter rows(BirthdayActivity activity) throws InterruptedException {
        ListFragment list = (ListFragment) activity.getSupportFragmentManager().findFragmentByTag("BirthDays");
        for (int i = 0; i < 500 && list.getListAdapter() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return list.getListAdapter();
    }

    /** Turning the dark theme on restarts the list in the night variant of the theme. */
    @Test
    public void darkThemeRestartsTheListDark() {
        BirthdayActivity shown = toggleFromList(Robolectric.buildActivity(BirthdayActivity.class).setup(), "dark_theme");

        assertTrue(PreferenceManager.getDefaultSharedPreferences(shown).getBoolean("dark_theme", false));
        assertEquals(Configuration.UI_MODE_NIGHT_YES, shown.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
        // Resets the process-wide default night mode so later tests start in day mode.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
    }

    /** Turning memory days on shows their entry in the list's drawer. */
    @Test
    public void memoryDaysShowsTheirDrawerEntry() {
        ActivityController<BirthdayActivity> list = Robolectric.buildActivity(BirthdayActivity.class).setup();
        // Five drawer rows with memory days off; afterwards six, with the new row at position 2
        // whose item is the string "3".
        assertEquals(5, ((ListView) list.get().findViewById(R.id.left_drawer)).getCount());
        BirthdayActivity shown = toggleFromList(list, "memory_days");

        ListView drawer = shown.findViewById(R.id.left_drawer);
        assertEquals(6, drawer.getCount());
        assertEquals("3", drawer.getAdapter().getItem(2));
    }

    /** filterNoRem hides the entries without a reminder from the list. */
    @Test
    public void filterNoRemHidesEntriesWithoutReminder() throws Exception {
        DBAdapter db = DBAdapter.getInstance(RuntimeEnvironment.getApplication()).open();
        // Ann is stored with 1 and Bob with 0 in the fifth argument; with filterNoRem on only Ann
        // remains.
        db.updateNewAppId((int) db.insertEntry("Ann", 0, 0, "1990-05-01", 1, 3, -1, null, "birthdays"));
        db.updateNewAppId((int) db.insertEntry("Bob", 0, 0, "1990-06-01", 0, 3, -1, null, "birthdays"));
        db.close();
        ActivityController<BirthdayActivity> list = Robolectric.buildActivity(BirthdayActivity.class).setup();
        assertEquals(2, rows(list.get()).getCount());

        ListAdapter shown = rows(toggleFromList(list, "filterNoRem"));
        assertEquals(1, shown.getCount());
        assertEquals("Ann", ((BirthdayBean) shown.getItem(0)).getName());
    }

    /** Turning the reminders on sets the daily alarm, turning them off cancels it. */
    @Test
    public void activateServiceStartsAndStopsTheAlarm() {
        PreferenceWindow activity = Robolectric.setupActivity(PreferenceWindow.class);
        PreferenceFragmentCompat settings = open(activity);
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);

        // The first click turns the service on and schedules an alarm; the second turns it off and
        // no alarm stays scheduled.
        settings.findPreference("activateService").performClick();
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
        settings.findPreference("activateService").performClick();
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
    }

    /** The reminder time is kept as "HH:mm", the form Preferences reads. */
    @Test
    public void reminderTimeIsStoredAsHoursAndMinutes() {
        // The service is turned on before the screen opens, and the reminder time is then set.
        PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication()).edit()
                .putBoolean("activateService", true).commit();
        PreferenceWindow activity = Robolectric.setupActivity(PreferenceWindow.class);
        open(activity).findPreference("updateTime").performClick();
        android.app.TimePickerDialog dialog = (android.app.TimePickerDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // 7:05 is stored zero-padded as "07:05", and Preferences reads it back as a time printing
        // "07:05:00".
        dialog.updateTime(7, 5);
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        assertEquals("07:05", prefs.getString("updateTime", null));
        assertEquals("07:05:00", my.cylavik.database.Preferences.getInstance(activity).getUpdateTime().toString());
    }
}
