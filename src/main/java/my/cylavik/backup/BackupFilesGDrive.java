/*
 * Backs the database up to Google Drive. After a confirmation, which silent mode skips, it starts
 * Google sign-in; onActivityResult passes the result to handleSignInResult, which builds a
 * DriveServiceHelper and calls uploadDb. Every path, whether refused, failed or done, ends in
 * finish, and in silent mode showMessage shows nothing.
 */
package my.cylavik.backup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.io.File;

import my.cylavik.R;
import my.cylavik.util.LocaleHelper;

// uploads the app's database file to Google Drive
public class BackupFilesGDrive extends AppCompatActivity {
	public static final String TAG = "BackupFilesGDrive";
	/**
	 * Request code that matches the sign-in answer in onActivityResult.
	 */
	private static final int REQUEST_CODE_SIGN_IN = 1;
	private DriveServiceHelper mDriveServiceHelper;
	/**
	 * True when started with the data "noDialog" (the weekly auto-backup): no question and no
	 * messages, the activity closes when the upload is done.
	 */
	private boolean silent;

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(LocaleHelper.onAttach(base));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The window feature has to be requested before setContentView.
		supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.making_bar);

		Uri backupURI = getIntent().getData();
		// This is worked out before the saved-state check, so a recreated activity still knows
		// whether it is silent.
		silent = backupURI != null && backupURI.toString().equals("noDialog");

		// After recreation the flow is already running, and starting it again would ask or sign in
		// a second time.
		if (savedInstanceState != null) return;
		if (silent) {
			requestSignIn();
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The dialog cannot be dismissed outside its buttons: yes goes on to sign-in, and cancel
		// closes the activity.
		builder.setMessage(getString(R.string.backupfvr) + " (Google Drive)?").setCancelable(false).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				requestSignIn();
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

	private void requestSignIn() {
		Log.d(TAG, "Requesting sign-in");
		GoogleSignInClient client = DriveServiceHelper.signInClient(this);

		// The result of the sign-in Intent is handled in onActivityResult.
		startActivityForResult(client.getSignInIntent(), REQUEST_CODE_SIGN_IN);
	}

	/**
	 * Turns the sign-in result into a Drive client and uploads the database.
	 */
	private void handleSignInResult(Intent result) {
		// On success, the account's Drive client is built and the upload starts at once.
		GoogleSignIn.getSignedInAccountFromIntent(result).addOnSuccessListener(googleAccount -> {
			Log.d(TAG, "Signed in as " + googleAccount.getEmail());

			// Use the authenticated account to sign in to the Drive service.
			mDriveServiceHelper = DriveServiceHelper.forAccount(this, googleAccount);
			uploadDb();
		})
				.addOnFailureListener(new OnFailureListener() {
					@Override
					public void onFailure(@NonNull Exception e) {
						Log.e(TAG, "Unable to sign in.", e);
						showMessage(getString(R.string.backup_error) + " (Google Drive)");
						finish();
					}
				});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
		switch (requestCode) {
			case REQUEST_CODE_SIGN_IN:
				// A cancelled or empty sign-in closes the activity without any message.
				if (resultCode == Activity.RESULT_OK && resultData != null) {
					handleSignInResult(resultData);
				} else
					finish();

				break;
		}

		// Every result, handled or not, is also passed on to the superclass.
		super.onActivityResult(requestCode, resultCode, resultData);
	}

	/**
	 * Uploads the SQLite file as "birthdays" (application/x-sqlite3), replacing an earlier backup,
	 * which is the file RestoreFilesGDrive looks for.
	 */
	private void uploadDb() {
		// The database named "birthdays"; without its file there is nothing to upload.
		File dbFile = getDatabasePath("birthdays");
		if (!dbFile.exists()) {
			showMessage(getString(R.string.backup_error) + " (Google Drive)");
			finish();
			return;
		}

		// The upload runs off the main thread, and both of its listeners end the activity, one
		// with a success message and one with an error message.
		mDriveServiceHelper.uploadFile(dbFile, "application/x-sqlite3", "birthdays")
				.addOnSuccessListener(new OnSuccessListener<String>() {
					@Override
					public void onSuccess(String fileId) {
						Log.d(TAG, "Uploaded as " + fileId);
						showMessage(getString(R.string.backup_success));
						finish();
					}
				})
				.addOnFailureListener(exception -> {
					Log.e(TAG, "Couldn't upload file.", exception);
					showMessage(getString(R.string.backup_error) + " (Google Drive)");
					finish();
				});
	}

	public void showMessage(String message) {
		// Silent runs show no toasts.
		if (!silent) Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}
}
