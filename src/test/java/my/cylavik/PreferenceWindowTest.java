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
import android.os.Looper;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PreferenceWindowTest {

    private static PreferenceFragmentCompat open(PreferenceWindow activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /** The dark theme is stored under its key and the night mode follows it. */
    @Test
    public void darkThemeWritesKeyAndNightMode() {
        PreferenceWindow activity = Robolectric.setupActivity(PreferenceWindow.class);
        open(activity).findPreference("dark_theme").performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("dark_theme", false));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
    }

    /** Turning the reminders on sets the daily alarm, turning them off cancels it. */
    @Test
    public void activateServiceStartsAndStopsTheAlarm() {
        PreferenceWindow activity = Robolectric.setupActivity(PreferenceWindow.class);
        PreferenceFragmentCompat settings = open(activity);
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);

        settings.findPreference("activateService").performClick();
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
        settings.findPreference("activateService").performClick();
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
    }

    /** The reminder time is kept as "HH:mm", the form Preferences reads. */
    @Test
    public void reminderTimeIsStoredAsHoursAndMinutes() {
        PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication()).edit()
                .putBoolean("activateService", true).commit();
        PreferenceWindow activity = Robolectric.setupActivity(PreferenceWindow.class);
        open(activity).findPreference("updateTime").performClick();
        android.app.TimePickerDialog dialog = (android.app.TimePickerDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        dialog.updateTime(7, 5);
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        assertEquals("07:05", prefs.getString("updateTime", null));
        assertEquals("07:05:00", my.cylavik.database.Preferences.getInstance(activity).getUpdateTime().toString());
    }

    /** The backup entry opens the file backup with its question. */
    @Test
    public void backupEntryOpensBackupWithDialog() {
        PreferenceWindow activity = Robolectric.setupActivity(PreferenceWindow.class);
        open(activity).findPreference("backupSD").performClick();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("my.cylavik.backup.BackupFilesSD", started.getComponent().getClassName());
        assertEquals("Dialog", started.getDataString());
    }
}
