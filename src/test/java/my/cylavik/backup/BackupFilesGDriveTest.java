package my.cylavik.backup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;

import my.cylavik.DBAdapter;

@RunWith(RobolectricTestRunner.class)
public class BackupFilesGDriveTest {

    /** The weekly backup: no question, the database goes to the Drive store as "birthdays". */
    @Test
    public void noDialogUploadsTheDatabaseAndCloses() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DBAdapter db = DBAdapter.getInstance(app);
        db.open();
        db.insertEntry("Ann", 0, 0, "1990-05-01", 1, 3, -1, null, "birthdays");
        db.close();

        Intent intent = new Intent(app, BackupFilesGDrive.class).setData(Uri.parse("noDialog"));
        Activity activity = Robolectric.buildActivity(BackupFilesGDrive.class, intent).setup().get();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, signIn.intent);
        for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(activity.isFinishing());

        File stored = null;
        File[] files = new File(app.getFilesDir(), "drive/user@localhost").listFiles();
        for (File f : files) {
            if (f.getName().endsWith(".properties") && new String(Files.readAllBytes(f.toPath())).contains("birthdays"))
                stored = new File(f.getPath().replace(".properties", ""));
        }
        assertNotNull(stored);
        assertArrayEquals(Files.readAllBytes(app.getDatabasePath("birthdays").toPath()), Files.readAllBytes(stored.toPath()));
    }

    /** From the settings it asks first and signs in only after "yes". */
    @Test
    public void dialogAsksBeforeSignIn() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, BackupFilesGDrive.class).setData(Uri.parse("Dialog"));
        Activity activity = Robolectric.buildActivity(BackupFilesGDrive.class, intent).setup().get();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(shadowOf(activity).getNextStartedActivityForResult());
    }
}
