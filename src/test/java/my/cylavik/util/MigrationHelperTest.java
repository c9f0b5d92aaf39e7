/*
 * Checks that migrateToWorkManagerIfNeeded cancels BirthdayBroadcastReceiver's alarm on its first
 * call and does nothing on later ones.
 */
package my.cylavik.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import my.cylavik.service.BirthdayBroadcastReceiver;

@RunWith(RobolectricTestRunner.class)
public class MigrationHelperTest {

    @Test
    public void migrationStopsTheAlarmOnlyOnce() {
        Application app = RuntimeEnvironment.getApplication();
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        BirthdayBroadcastReceiver.restart(app);
        MigrationHelper.migrateToWorkManagerIfNeeded(app);
        // The first call removes the alarm that restart set.
        assertEquals(0, shadowOf(am).getScheduledAlarms().size());

        BirthdayBroadcastReceiver.restart(app);
        MigrationHelper.migrateToWorkManagerIfNeeded(app);
        // The second call leaves the re-armed alarm, so the migration remembers it has run.
        assertEquals(1, shadowOf(am).getScheduledAlarms().size());
    }
}
