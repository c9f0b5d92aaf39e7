package my.cylavik.backup;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.FileContent;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * Runs the Drive calls of the backup and the restore off the main thread; each Task reports to
 * its listeners on the main thread.
 */
public class DriveServiceHelper {
	/** Each call gets its own thread, which ends with the call. */
	private final Executor mExecutor = command -> new Thread(command).start();
	private final Drive mDriveService;

	public DriveServiceHelper(Drive driveService) {
		mDriveService = driveService;
	}

	/** The sign-in of the backup and the restore: the e-mail and the files this app created. */
	public static GoogleSignInClient signInClient(Activity activity) {
		GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
				.requestEmail().requestScopes(new Scope(DriveScopes.DRIVE_FILE)).build();
		return GoogleSignIn.getClient(activity, signInOptions);
	}

	/** Works on the Drive of the signed-in account. */
	public static DriveServiceHelper forAccount(Context context, GoogleSignInAccount googleAccount) {
		GoogleAccountCredential credential =
				GoogleAccountCredential.usingOAuth2(context, Collections.singleton(DriveScopes.DRIVE_FILE));
		credential.setSelectedAccount(googleAccount.getAccount());
		Drive googleDriveService =
				new Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential)
						.setApplicationName("Drive API Migration")
						.build();
		return new DriveServiceHelper(googleDriveService);
	}

	/**
	 * The first file with this name and MIME type; metadata with a null id when there is none.
	 */
	public Task<File> searchFile(String name, String mimeType) {
		return Tasks.call(mExecutor, () -> {
			List<File> files = query(name, mimeType).getFiles();
			return files.isEmpty() ? new File() : files.get(0);
		});
	}

	/**
	 * Writes the content of the Drive file over the local file target, once all of it has come.
	 */
	public Task<Void> downloadFile(java.io.File target, String fileId) {
		return Tasks.call(mExecutor, () -> {
			ByteArrayOutputStream content = new ByteArrayOutputStream();
			mDriveService.files().get(fileId).executeMediaAndDownloadTo(content);
			try (OutputStream out = new FileOutputStream(target)) {
				content.writeTo(out);
			}
			return null;
		});
	}

	/**
	 * Uploads the local file under this name and MIME type, in place of any earlier file with the
	 * same name and type; gives the id of the new file.
	 */
	public Task<String> uploadFile(java.io.File source, String mimeType, String name) {
		return Tasks.call(mExecutor, () -> {
			List<File> earlier = query(name, mimeType).getFiles();
			File metadata = new File().setName(name).setMimeType(mimeType);
			String fileId = mDriveService.files().create(metadata, new FileContent(mimeType, source)).execute().getId();
			// the earlier copies go only once the new one is stored
			for (File old : earlier) {
				mDriveService.files().delete(old.getId()).execute();
			}
			return fileId;
		});
	}

	private FileList query(String name, String mimeType) throws java.io.IOException {
		return mDriveService.files().list()
				.setQ("name = '" + name + "' and mimeType = '" + mimeType + "' and trashed = false")
				.execute();
	}
}
