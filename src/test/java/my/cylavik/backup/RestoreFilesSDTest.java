/*
 * Exercises backup to a user-chosen file and restore from it under Robolectric by answering the
 * confirmation dialog and the system document picker. yesAndPick confirms, returns a file Uri in
 * the cache directory as the picker's result, and polls until the activity finishes. Both backup
 * and restore use the same file, so each restore reads exactly what the preceding backup wrote.
 * The tests cover a round trip started from the settings "backupSD" preference, a restore onto a
 * phone where the saved contact has another id, and two contacts whose ids are crossed.
 */
package my.cylavik.backup;

import static org.junit.Assert.assertEquals;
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

import androidx.preference.PreferenceFragmentCompat;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import my.cylavik.DBAdapter;
import my.cylavik.PhoneContacts;
import my.cylavik.PreferenceWindow;

@RunWith(RobolectricTestRunner.class)
public class RestoreFilesSDTest {

    /** Says yes to the question, then picks this file in the system's document picker; waits for the end. */
    static void yesAndPick(Activity activity, File file) throws InterruptedException {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The picker is requested only after the dialog's yes has run, so the pending request is
        // read after idling.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // The same RESULT_OK answer with the file's Uri serves both as the place to write a backup
        // and as the file to restore from.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // Polls in 10 ms steps for up to 500 rounds, about 5 seconds; it returns without failing
        // on timeout, so callers assert the outcome themselves.
        for (int i = 0; i < 500 && !activity.isFinishing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Backup to a file (opened from the settings), delete an entry, restore from that file: the entry is back. */
    @Test
    public void backupDeleteRestoreBringsTheEntryBack() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PhoneContacts.install();
        DBAdapter db = DBAdapter.getInstance(app).open();
        int id = (int) db.insertEntry("Ann", 0, 0, "1990-05-01", 1, 3, -1, null, "birthdays");
        db.updateNewAppId(id);
        db.close();
        // The cache-directory file that the picker answer points to. It is written by the backup
        // and read back by the restore.
        File picked = new File(app.getCacheDir(), "picked.zip");

        PreferenceWindow settings = Robolectric.setupActivity(PreferenceWindow.class);
        shadowOf(Looper.getMainLooper()).idle();
        ((PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(android.R.id.content))
                .findPreference("backupSD").performClick();
        // Built from the intent the preference click recorded, so BackupFilesSD gets exactly what
        // the settings screen sends.
        Activity backup = Robolectric.buildActivity(BackupFilesSD.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        yesAndPick(backup, picked);
        // A non-empty file shows the backup wrote content through the returned Uri.
        assertTrue(picked.length() > 0);
        // Deleted after the backup, so only the restore can bring the row back.
        db.open().deleteEntry(id, 3);
        db.close();

        Activity restore = Robolectric.buildActivity(RestoreFilesSD.class).setup().get();
        yesAndPick(restore, picked);
        // The restore must have finished within the wait rather than timing out.
        assertTrue(restore.isFinishing());
        Cursor entry = db.open().getAppIdEntryForEdit(id);
        assertEquals(1, entry.getCount());
        entry.close();
        db.close();
    }

    /** A backup's contact is moved to the id that the same name has on this phone, keeping its reminder. */
    @Test
    public void restoreMovesContactsToThisPhonesIdsByName() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DBAdapter db = DBAdapter.getInstance(app).open();
        // Ann is saved under contact id 77 before any phone contacts are set up.
        db.syncEntries("Ann", 77, 0, "1990-05-01", 0, 3, 4242, null, 0);
        db.close();
        File picked = new File(app.getCacheDir(), "picked.zip");
        yesAndPick(Robolectric.buildActivity(BackupFilesSD.class,
                new Intent(app, BackupFilesSD.class).setData(Uri.parse("Dialog"))).setup().get(), picked);

        // The phone's contacts are installed only after the backup, so Ann's phone id comes from
        // add below and not from the saved row.
        PhoneContacts.install();
        // Bob is added first, so Ann is not the phone's first contact.
        PhoneContacts.add("Bob", "3", "1980-01-02");
        int ann = PhoneContacts.add("Ann", "3", "1990-05-01");
        yesAndPick(Robolectric.buildActivity(RestoreFilesSD.class).setup().get(), picked);

        // Looked up by Ann's phone id: one row with reminder 0 shows the entry moved there and
        // kept its reminder value.
        Cursor entry = db.open().getContactIdEntryForEdit(ann);
        assertEquals(1, entry.getCount());
        entry.moveToFirst();
        assertEquals(0, entry.getInt(entry.getColumnIndexOrThrow("reminder")));
        entry.close();
        db.close();
    }

    /** Two contacts whose ids this phone has the other way round each keep their own events. */
    @Test
    public void restoreSwapsIdsWithoutMixingContacts() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PhoneContacts.install();
        // Bob is added first; the rows below then store Ann under Bob's phone id and Bob under
        // Ann's.
        int bob = PhoneContacts.add("Bob", "3", "1980-01-02");
        int ann = PhoneContacts.add("Ann", "3", "1990-05-01");
        DBAdapter db = DBAdapter.getInstance(app).open();
        db.syncEntries("Ann", bob, 0, "1990-05-01", 0, 3, 4242, null, 0);
        db.syncEntries("Bob", ann, 0, "1980-01-02", 0, 3, 4343, null, 0);
        db.close();
        File picked = new File(app.getCacheDir(), "picked.zip");
        yesAndPick(Robolectric.buildActivity(BackupFilesSD.class,
                new Intent(app, BackupFilesSD.class).setData(Uri.parse("Dialog"))).setup().get(), picked);

        // Restored over the same database with nothing deleted, so the remapping of crossed ids is
        // what is checked.
        yesAndPick(Robolectric.buildActivity(RestoreFilesSD.class).setup().get(), picked);

        // Each phone id must hold exactly one row with reminder 0, so neither entry was lost or
        // merged into the other.
        for (int id : new int[] {ann, bob}) {
            Cursor entry = db.open().getContactIdEntryForEdit(id);
            assertEquals(1, entry.getCount());
            entry.moveToFirst();
            assertEquals(0, entry.getInt(entry.getColumnIndexOrThrow("reminder")));
            entry.close();
            db.close();
        }
    }
}
