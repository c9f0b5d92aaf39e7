/*
 * Copies the app's "birthdays" SQLite database into a folder under the app's external files
 * directory, then zips that copy into a document the user creates through the system picker.
 * onCreate asks for confirmation and createFile launches the picker. onActivityResult then runs
 * createDbBackup, hands the copied folder to UpdateZipDb, deletes the loose copy once zipping
 * succeeded, and reports the outcome. Unused contact images are cleared through DBAdapter after
 * any picker result that carries data, whether or not the backup worked.
 */
package my.cylavik.backup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.view.Window;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import my.cylavik.DBAdapter;
import my.cylavik.R;
import my.cylavik.UpdateZipDb;
import my.cylavik.util.LocaleHelper;

// извлекает файл бд и сохраняет на SD-card
public class BackupFilesSD extends AppCompatActivity {
	public static final String TAG = null;
	/**
	 * Request code that marks the picker's answer in onActivityResult; results under other codes
	 * are ignored there.
	 */
	private static final int CREATE_FILE = 1;

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(LocaleHelper.onAttach(base));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.making_bar);

		// The intent must carry data. Its string form is compared to "Dialog", and only that value
		// shows the confirmation; with any other value the activity just shows its layout.
		Uri backupURI = getIntent().getData();

		if(backupURI.toString().equals("Dialog")) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.backupfvr) + " (SD-card)?").setCancelable(false).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Passing null leaves the picker's starting folder to the system.
					createFile(null);
				}
			}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					finish();
				}
			});
			AlertDialog alert = builder.create();
			alert.setTitle(R.string.backupDb);
			alert.show();
		}
	}

	private void createFile(Uri pickerInitialUri) {
		Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("application/zip");
		intent.putExtra(Intent.EXTRA_TITLE, "birthdays");
		// Optionally, specify a URI for the directory that should be opened in
		// the system file picker when your app creates the document.
		intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, pickerInitialUri);
		startActivityForResult(intent, CREATE_FILE);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
		// Cancelling the picker falls to the last branch, which only closes the activity.
		if (requestCode == CREATE_FILE && resultCode == Activity.RESULT_OK) {
			if (resultData != null) {
				//создано ли резервное соединение
				boolean bBackup = createDbBackup();
				boolean isZip = false;

				//переведение в зип файл
				if (bBackup) {
					String path = getApplicationContext().getExternalFilesDir(null).getAbsolutePath() + "/myBirthdays/";
					// The zip is written to the document URI chosen in the picker; path names the
					// folder that createDbBackup filled.
					isZip = UpdateZipDb.zipFileAtPath(this, path, resultData.getData());

					//удаление неархивированного файла
					if (isZip) {
						// path already ends with a slash, and File collapses the doubled
						// separator, so this names the copy that createDbBackup wrote.
						File dbf = new File(path + "/birthdays");
						if (dbf.exists()) {
							dbf.delete();
						}
					}
				}

				//вывод сообщения о выполнении
				if (isZip) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage(getString(R.string.how_restore)).setCancelable(false).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, final int id) {
							finish();
						}
					});
					final AlertDialog alert = builder.create();
					alert.setTitle(getString(R.string.backup_success));
					alert.show();
				} else {
					Toast.makeText(getApplicationContext(), getString(R.string.backup_error) + " (SD-card)", Toast.LENGTH_SHORT).show();
					finish();
				}

				//Delete UnusedImgAppContact
				DBAdapter dbAdapter = DBAdapter.getInstance(BackupFilesSD.this);
				dbAdapter.open();
				dbAdapter.delUnusedImgAppContact();
				dbAdapter.close();
			} else {
				finish();
			}
		} else if (requestCode == CREATE_FILE) {
			finish();
		}
	}

	/**
	 * Copies the live database file byte for byte to myBirthdays/birthdays in the external files
	 * directory, creating the folder when it is absent. Returns true once every byte is copied,
	 * and false on any IOException, such as a missing source file.
	 */
	private boolean createDbBackup() {
		String currentDBPath = getDatabasePath("birthdays").getPath();
		String backupDBPath = "birthdays";
		String backupPath = getApplicationContext().getExternalFilesDir(null).getAbsolutePath() +  "/myBirthdays/";

		File bp = new File(backupPath);
		if (!bp.exists()) {
			bp.mkdirs();
		}

		File backupDB = new File(backupPath, backupDBPath);

		InputStream fis = null;
		OutputStream fos = null;

		try {
			fis = new FileInputStream(currentDBPath);
			fos = new FileOutputStream(backupDB);

			int length;
			byte[] buffer = new byte[1024];

			// read returns -1 at end of stream, which ends the loop; at most 1024 bytes move per
			// pass.
			while ((length = fis.read(buffer)) > 0) {
				fos.write(buffer, 0, length);
			}

			// the copy is complete, a failed close does not fail the backup
			try {
				fos.flush();
				fos.close();
				fis.close();
			} catch (IOException ignored) {
			}

			return true;

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (fos != null) {
					fos.flush();
					fos.close();
				}

				if (fis != null) {
					fis.close();
				}
			} catch (IOException ignored) {
			}
		}

		return false;
	}
}
