/*
 * Exercises the Drive backup and restore activities by answering their dialogs and sign-in under
 * Robolectric, then reads what lands in the app's files directory under drive/user@localhost.
 * signIn returns RESULT_OK to the pending sign-in request and polls until the activity finishes.
 * yes confirms the latest alert dialog, and stored finds the backed-up "birthdays" data through
 * its properties file. The tests cover a backup, delete and restore round trip and a restore of
 * two entries whose contact ids are crossed. They also cover the automatic backup that
 * BirthdayActivity starts when the last one is more than a week old but not within a week.
 */
package my.cylavik.backup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import my.cylavik.BirthdayActivity;
import my.cylavik.DBAdapter;
import my.cylavik.PhoneContacts;

@RunWith(RobolectricTestRunner.class)
public class BackupFilesGDriveTest {

    /** Answers the sign-in with the local account and waits until the activity closes. */
    private static void signIn(Activity activity) throws InterruptedException {
        // Takes the activity's pending startActivityForResult request and answers it with
        // RESULT_OK, passing the request's own intent back as the result data.
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, signIn.intent);
        // Sleeping between idles lets work on other threads post back to the main looper. The loop
        // stops once the activity finishes or after 500 rounds, about 5 seconds; on timeout it
        // returns quietly and the caller's assertions report the failure.
        for (int i = 0; i < 500 && !activity.isFinishing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void yes() {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted before the caller continues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The content of the file "birthdays" in the Drive store, or null. */
    private static byte[] stored(Application app) throws Exception {
        // listFiles gives null when the directory does not exist. That case becomes an empty
        // array, so stored returns null instead of throwing.
        File[] files = new File(app.getFilesDir(), "drive/user@localhost").listFiles();
        for (File f : files == null ? new File[0] : files) {
            // Each data file sits next to a ".properties" file with the same path plus that
            // suffix; the one whose text contains name=birthdays marks the backup, and dropping
            // the suffix, e.g. "x.properties" to "x", gives the data file.
            if (f.getName().endsWith(".properties") && new String(Files.readAllBytes(f.toPath())).contains("name=birthdays"))
                return Files.readAllBytes(new File(f.getPath().replace(".properties", "")).toPath());
        }
        return null;
    }

    /** Backup to Drive, delete an entry, restore from Drive: the entry is back. */
    @Test
    public void backupDeleteRestoreBringsTheEntryBack() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PhoneContacts.install();
        DBAdapter db = DBAdapter.getInstance(app).open();
        int id = (int) db.insertEntry("Ann", 0, 0, "1990-05-01", 1, 3, -1, null, "birthdays");
        db.updateNewAppId(id);
        db.close();

        Activity backup = Robolectric.buildActivity(BackupFilesGDrive.class,
                new Intent(app, BackupFilesGDrive.class).setData(Uri.parse("Dialog"))).setup().get();
        assertNull(shadowOf(backup).getNextStartedActivityForResult());
        yes();
        signIn(backup);
        // A non-null result shows the backup was written to the Drive store.
        assertNotNull(stored(app));
        // Deleting after the backup means the row can only come back from the stored copy.
        db.open().deleteEntry(id, 3);
        db.close();

        // The restore activity needs no intent data and also asks before signing in.
        Activity restore = Robolectric.buildActivity(RestoreFilesGDrive.class).setup().get();
        yes();
        signIn(restore);
        // Exactly one row under the original app id shows the deleted entry was restored.
        Cursor entry = db.open().getAppIdEntryForEdit(id);
        assertEquals(1, entry.getCount());
        entry.close();
        db.close();
    }

    /** Two contacts whose ids this phone has the other way round each keep their own events. */
    @Test
    public void restoreSwapsIdsWithoutMixingContacts() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PhoneContacts.install();
        // Bob is added before Ann. The database rows below then store Ann under Bob's phone id and
        // Bob under Ann's, so a restore that remaps one row before the other could merge or lose
        // entries.
        int bob = PhoneContacts.add("Bob", "3", "1980-01-02");
        int ann = PhoneContacts.add("Ann", "3", "1990-05-01");
        DBAdapter db = DBAdapter.getInstance(app).open();
        db.syncEntries("Ann", bob, 0, "1990-05-01", 0, 3, 4242, null, 0);
        db.syncEntries("Bob", ann, 0, "1980-01-02", 0, 3, 4343, null, 0);
        db.close();
        Activity backup = Robolectric.buildActivity(BackupFilesGDrive.class,
                new Intent(app, BackupFilesGDrive.class).setData(Uri.parse("Dialog"))).setup().get();
        yes();
        signIn(backup);

        Activity restore = Robolectric.buildActivity(RestoreFilesGDrive.class).setup().get();
        yes();
        signIn(restore);

        // For each phone id, exactly one row with reminder 0 must remain, so neither entry was
        // lost or folded into the other.
        for (int id : new int[] {ann, bob}) {
            Cursor entry = db.open().getContactIdEntryForEdit(id);
            assertEquals(1, entry.getCount());
            entry.moveToFirst();
            assertEquals(0, entry.getInt(entry.getColumnIndexOrThrow("reminder")));
            entry.close();
            // Closed inside the loop because each pass opens the database again.
            db.close();
        }
    }

    /** With the weekly backup on and the last one over a week old, starting the app backs up to Drive. */
    @Test
    public void startAfterAWeekBacksUpSilently() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PhoneContacts.install();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("backup_db_drive_auto", true)
                .putLong("time_drive_auto", System.currentTimeMillis() - 8L * 24 * 3600 * 1000).commit();
        // Opening and closing the database makes sure its file exists for the byte comparison at
        // the end.
        DBAdapter.getInstance(app).open().close();

        BirthdayActivity list = Robolectric.buildActivity(BirthdayActivity.class).setup().get();
        // The first intent BirthdayActivity starts must be the backup. Robolectric does not launch
        // it, so it is built from that intent, and no yes() is needed because this start goes
        // straight to sign-in.
        Intent started = shadowOf(list).getNextStartedActivity();
        assertEquals(BackupFilesGDrive.class.getName(), started.getComponent().getClassName());
        Activity backup = Robolectric.buildActivity(BackupFilesGDrive.class, started).setup().get();
        signIn(backup);

        // The stored Drive copy must match the local database file byte for byte.
        assertArrayEquals(Files.readAllBytes(app.getDatabasePath("birthdays").toPath()), stored(app));
        // The timestamp is renewed to within the last minute, which starts the next seven-day
        // wait.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getLong("time_drive_auto", 0) > System.currentTimeMillis() - 60000);
    }

    /** Within a week of the last backup, starting the app does not back up again. */
    @Test
    public void startWithinAWeekDoesNotBackUp() {
        Application app = RuntimeEnvironment.getApplication();
        PhoneContacts.install();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("backup_db_drive_auto", true)
                .putLong("time_drive_auto", System.currentTimeMillis() - 6L * 24 * 3600 * 1000).commit();

        BirthdayActivity list = Robolectric.buildActivity(BirthdayActivity.class).setup().get();
        // Drains every started intent; ones without a component pass, and none may name
        // BackupFilesGDrive.
        for (Intent i; (i = shadowOf(list).getNextStartedActivity()) != null; )
            assertTrue(i.getComponent() == null || !i.getComponent().getClassName().equals(BackupFilesGDrive.class.getName()));
    }
}
