package my.cylavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdateZipDbTest {

	/** The backup's round trip: the database copied and zipped, unzipped, imported over the live one. */
	@Test
	public void restoresTheZippedDatabaseOverTheLiveOne() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		DBAdapter db = DBAdapter.getInstance(app);
		db.open();
		db.syncEntries("Ann", 7, 0, "1990-05-01", 1, 3, 42, null, 0);
		db.close();
		File ext = app.getExternalFilesDir(null);
		File folder = new File(ext, "myBirthdays");
		folder.mkdirs();
		try (FileInputStream in = new FileInputStream(app.getDatabasePath("birthdays"));
				FileOutputStream out = new FileOutputStream(new File(folder, "birthdays"))) {
			in.transferTo(out);
		}
		File zip = new File(ext, "birthdays.zip");
		assertTrue(UpdateZipDb.zipFileAtPath(app, folder.getPath() + "/", Uri.fromFile(zip)));
		UpdateZipDb.deleteRecursive(folder);

		db.open();
		db.deleteEntry(1, 3);
		assertTrue(UpdateZipDb.unzip(ext.getPath(), "birthdays.zip"));
		UpdateZipDb restore = new UpdateZipDb(app, "birthdays", 2);
		restore.openDataBase();
		restore.close();

		db.open();
		Cursor restored = db.getContactIdEntryForEdit(7);
		assertEquals(1, restored.getCount());
		restored.close();
		db.close();
	}
}
