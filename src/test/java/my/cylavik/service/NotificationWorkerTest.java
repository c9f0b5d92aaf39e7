/*
 * Checks NotificationWorker on a test WorkManager: a test notification on demand, and a unique
 * daily work that posts the same summaries BirthdayBroadcastReceiverTest expects, queues its
 * successor and is cancelled by stop.
 */
package my.cylavik.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.preference.PreferenceManager;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationWorkerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private NotificationManager nm;

    @Before
    public void setUp() {
        // SynchronousExecutor runs each work on the calling thread, so its results are visible as
        // soon as the driver releases it.
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        // Posting notifications needs this permission on Android 13 and later.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void startTestPostsTheTestNotification() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("activateService", true).commit();
        NotificationWorker.startTest(app, 0);

        // The test notification is read back under id 0.
        assertEquals("This is a test notification.",
                shadowOf(nm).getNotification(0).extras.getCharSequence(android.app.Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void restartEnqueuesTheDailyWorkThatPostsTheDaysNotifications() throws Exception {
        BirthdayBroadcastReceiverTest.fillEvents(app, true);
        NotificationWorker.restart(app);
        // Looked up by unique name: restart must leave exactly one entry, still waiting.
        List<WorkInfo> daily = WorkManager.getInstance(app).getWorkInfosForUniqueWork("daily_notification_check").get();
        assertEquals(1, daily.size());
        assertEquals(WorkInfo.State.ENQUEUED, daily.get(0).getState());

        // Marks the initial delay as met, so the synchronous executor runs the daily work now.
        WorkManagerTestInitHelper.getTestDriver(app).setInitialDelayMet(daily.get(0).getId());

        // Same events and preferences as the receiver test, so the same three summaries, with Carl
        // left out.
        assertEquals("2 birthdays | Today: Ann, In 2 days: Bob", BirthdayBroadcastReceiverTest.text(shadowOf(nm).getNotification(0)));
        assertEquals("1 holiday | Today: New Year", BirthdayBroadcastReceiverTest.text(shadowOf(nm).getNotification(1)));
        assertEquals("1 memory day | Today: Wedding", BirthdayBroadcastReceiverTest.text(shadowOf(nm).getNotification(2)));

        // the run queued the next day's; stop cancels it
        WorkManager work = WorkManager.getInstance(app);
        assertEquals(WorkInfo.State.ENQUEUED, work.getWorkInfosForUniqueWork("daily_notification_check").get().get(0).getState());
        NotificationWorker.stop(app);
        // Checked by the DAILY_NOTIFICATION tag, so no queued work carrying that tag survives
        // stop, whatever its unique name.
        assertTrue(work.getWorkInfosByTag("DAILY_NOTIFICATION").get().stream().noneMatch(w -> w.getState() == WorkInfo.State.ENQUEUED));
    }
}
