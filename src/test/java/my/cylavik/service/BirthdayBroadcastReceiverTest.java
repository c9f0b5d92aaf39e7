/*
 * Drives BirthdayBroadcastReceiver's daily alarm under Robolectric: restart arms it, firing it
 * builds the day's notifications from DBAdapter rows, stop cancels it and a boot broadcast re-arms
 * it. fillEvents and text are shared with NotificationWorkerTest, which expects the same
 * notifications from the WorkManager path.
 */
package my.cylavik.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import my.cylavik.BirthdayActivity;
import my.cylavik.Constants;
import my.cylavik.DBAdapter;

@RunWith(RobolectricTestRunner.class)
public class BirthdayBroadcastReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** "yyyy-MM-dd" of today plus the given days, with the given year ("0000" = unknown). */
    static String date(String year, int days) {
        // Year and the formatted rest are joined, so date("0000", 2) is the day after tomorrow
        // with no year and date("1990", 0) is today's day in 1990.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, days);
        return year + new SimpleDateFormat("-MM-dd", Locale.US).format(c.getTime());
    }

    /** Ann today (born 1990), Bob in 2 days (no year), Carl in 10 days; a holiday and a memory day today. */
    static void fillEvents(Context context, boolean active) {
        // daysBeforeReminder 3 is why Bob, 2 days away, is announced and Carl, 10 days away, is
        // not; memory_days lets the Wedding through.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("activateService", active)
                .putBoolean("memory_days", true).putString("daysBeforeReminder", "3").commit();
        DBAdapter db = DBAdapter.getInstance(context).open();
        // Type 3 rows are birthdays, type 9 the memory day and type 4 in TABLE_HOLIDAYS the
        // holiday, giving one notification for each kind.
        db.insertEntry("Ann", 0, 1, date("1990", 0), 1, 3, -1, null, DBAdapter.TABLE_BIRTHDAYS);
        db.insertEntry("Bob", 0, 2, date("0000", 2), 1, 3, -1, null, DBAdapter.TABLE_BIRTHDAYS);
        db.insertEntry("Carl", 0, 3, date("1985", 10), 1, 3, -1, null, DBAdapter.TABLE_BIRTHDAYS);
        db.insertEntry("Wedding", 0, 4, date("2000", 0), 1, 9, -1, null, DBAdapter.TABLE_BIRTHDAYS);
        db.insertEntry("New Year", 0, 0, date("0000", 0), 1, 4, -1, null, DBAdapter.TABLE_HOLIDAYS);
    }

    /**
     * Title and text joined by " | ", so a notification can be compared as one string.
     */
    static String text(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void firedAlarmPostsTodayAndComingEventsOnTheirChannels() {
        fillEvents(app, true);
        BirthdayBroadcastReceiver.restart(app);
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        // Runs pending main-thread work, so anything the fired alarm queued there has finished
        // before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification ids 0, 1 and 2 carry the birthday, holiday and memory-day summaries, each
        // on its own channel.
        Notification birthdays = shadowOf(nm).getNotification(0);
        assertEquals("2 birthdays | Today: Ann, In 2 days: Bob", text(birthdays));
        assertEquals(Constants.CHANNEL_BIRTHDAY, birthdays.getChannelId());
        assertEquals("1 holiday | Today: New Year", text(shadowOf(nm).getNotification(1)));
        assertEquals(Constants.CHANNEL_HOLIDAY, shadowOf(nm).getNotification(1).getChannelId());
        assertEquals("1 memory day | Today: Wedding", text(shadowOf(nm).getNotification(2)));
        assertEquals(Constants.CHANNEL_MEMODAYS, shadowOf(nm).getNotification(2).getChannelId());

        // Tapping the birthday notification opens BirthdayActivity.
        Intent open = shadowOf(birthdays.contentIntent).getSavedIntent();
        assertEquals(BirthdayActivity.class.getName(), open.getComponent().getClassName());
        // Firing leaves exactly one alarm scheduled, neither none nor two.
        assertEquals(1, alarms().getScheduledAlarms().size());
    }

    @Test
    public void firedAlarmPostsNothingWhenServiceIsOff() {
        fillEvents(app, false);
        BirthdayBroadcastReceiver.restart(app);
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();

        // With activateService false the alarm still fires but nothing is posted.
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void restartSetsOneDailyAlarmAtTheChosenTimeAndStopCancelsIt() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("updateTime", "07:15").commit();
        BirthdayBroadcastReceiver.restart(app);
        // A second restart replaces the first alarm rather than adding one.
        BirthdayBroadcastReceiver.restart(app);

        Calendar next = Calendar.getInstance();
        next.set(Calendar.HOUR_OF_DAY, 7);
        next.set(Calendar.MINUTE, 15);
        next.set(Calendar.SECOND, 0);
        next.set(Calendar.MILLISECOND, 0);
        // Expected trigger: 07:15 today, or tomorrow once that time has passed.
        if (next.before(Calendar.getInstance())) next.add(Calendar.DATE, 1);
        List<ShadowAlarmManager.ScheduledAlarm> set = alarms().getScheduledAlarms();
        assertEquals(1, set.size());
        assertEquals(next.getTimeInMillis(), set.get(0).triggerAtTime);

        BirthdayBroadcastReceiver.stop(app);
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    public void bootBroadcastReArmsTheAlarmAndCatchesUp() {
        fillEvents(app, true);
        // Sent as a system broadcast, so it reaches whichever receiver the app declares for boot.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, alarms().getScheduledAlarms().size());
        // Notifications right after boot show the day's check runs at once, not only at the next
        // alarm.
        assertFalse(notifications().isEmpty());
    }
}
