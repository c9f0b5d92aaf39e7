package my.cylavik;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Zips and unzips the app's data folder, and imports a database copy from
 * <external files>/myBirthdays/<name> over the app's live database of that name.
 */
public class UpdateZipDb {

	private static final String TAG = "Birthdays";

	private final Context context;
	private final String dbName;
	private SQLiteDatabase database;

	public UpdateZipDb(Context context, String dbName, int version) {
		this.context = context.getApplicationContext();
		this.dbName = dbName;
	}

	/**
	 * Copies the backup over the live database (closing the app's connection first, and dropping
	 * any journal of the old file) and opens the result; null when there is no backup or it is no
	 * readable database.
	 */
	public SQLiteDatabase openDataBase() {
		File source = new File(context.getExternalFilesDir(null), "myBirthdays/" + dbName);
		File target = context.getDatabasePath(dbName);
		if (!source.exists()) return null;
		DBAdapter.getInstance(context).close();
		target.getParentFile().mkdirs();
		if (!copyfile(context, Uri.fromFile(source), target.getPath())) return null;
		new File(target.getPath() + "-journal").delete();
		new File(target.getPath() + "-wal").delete();
		new File(target.getPath() + "-shm").delete();
		try {
			database = SQLiteDatabase.openDatabase(target.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		} catch (RuntimeException e) {
			Log.e(TAG, "The restored database cannot be opened", e);
			database = null;
		}
		return database;
	}

	public void close() {
		if (database != null) database.close();
		database = null;
	}

	private static void pipe(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
	}

	/**
	 * Zips the folder srcDirPath, keeping its name as the top folder of the entries, into the file
	 * or document at target.
	 */
	public static boolean zipFileAtPath(Context context, String srcDirPath, Uri target) {
		File source = new File(srcDirPath);
		try (OutputStream out = "file".equals(target.getScheme()) ? new FileOutputStream(target.getPath())
				: context.getContentResolver().openOutputStream(target);
				ZipOutputStream zip = new ZipOutputStream(out)) {
			addToZip(zip, source, source.getName());
			return true;
		} catch (IOException | RuntimeException e) {
			Log.e(TAG, "Zip failed", e);
			return false;
		}
	}

	private static void addToZip(ZipOutputStream zip, File file, String entryName) throws IOException {
		if (file.isDirectory()) {
			zip.putNextEntry(new ZipEntry(entryName + "/"));
			zip.closeEntry();
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children) addToZip(zip, child, entryName + "/" + child.getName());
			}
		} else {
			zip.putNextEntry(new ZipEntry(entryName));
			try (InputStream in = new FileInputStream(file)) {
				pipe(in, zip);
			}
			zip.closeEntry();
		}
	}

	/** Unzips dirPath/zipName into dirPath. */
	public static boolean unzip(String dirPath, String zipName) {
		File dir = new File(dirPath);
		try (ZipInputStream zip = new ZipInputStream(new FileInputStream(new File(dir, zipName)))) {
			String root = dir.getCanonicalPath() + File.separator;
			ZipEntry entry;
			while ((entry = zip.getNextEntry()) != null) {
				File out = new File(dir, entry.getName());
				if (!out.getCanonicalPath().startsWith(root)) throw new IOException("Entry outside the folder: " + entry.getName());
				if (entry.isDirectory()) {
					out.mkdirs();
				} else {
					out.getParentFile().mkdirs();
					try (OutputStream o = new FileOutputStream(out)) {
						pipe(zip, o);
					}
				}
				zip.closeEntry();
			}
			return true;
		} catch (IOException e) {
			Log.e(TAG, "Unzip failed", e);
			return false;
		}
	}

	public static void deleteRecursive(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) deleteRecursive(child);
		}
		file.delete();
	}

	/** Copies the file or document at source to the file destPath. */
	public static boolean copyfile(Context context, Uri source, String destPath) {
		try (InputStream in = "file".equals(source.getScheme()) ? new FileInputStream(source.getPath())
				: context.getContentResolver().openInputStream(source);
				OutputStream out = new FileOutputStream(destPath)) {
			pipe(in, out);
			return true;
		} catch (IOException | RuntimeException e) {
			Log.e(TAG, "Copy failed", e);
			return false;
		}
	}
}
