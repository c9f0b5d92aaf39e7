package my.cylavik.database;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * This is the universal helper class for copying and opening SQLite databases
 * from the assets directory. It works best if the database is compressed.
 *
 */
public class ExternalDbOpenHelper extends SQLiteOpenHelper {

  /** data directory path */
  public static String DB_PATH;

  private String TAG;

  /** database file name */
  public static String DB_NAME;

  /**
   * The version a copied database is compared against. Raising it makes createDataBase replace a
   * stored database whose name contains "statuses_", and makes checkNetDataBase report an older
   * "statuses" database as missing.
   */
  private static final int DB_VERSION = 3;

  /** database context */
  public final Context context;

  /** database connection */
  public SQLiteDatabase database;

  /**
   * Null until openDataBase has run.
   */
  public SQLiteDatabase getDb() {
    return database;
  }

/**
 * Constructor takes and keeps a reference of
 * the passed context in order to access to the application assets and
 * resources.
 * @param context - context
 * @param dbName - database file name without extension
 */
  public ExternalDbOpenHelper(Context context, String dbName) {
    super(context, dbName, null, DB_VERSION);
    this.context = context;
    // DB_PATH and DB_NAME are static, so every new helper or checkNetDataBase call overwrites them
    // for all instances. For package my.cylavik this gives
    // "//data//data//my.cylavik//databases//", and the doubled slashes act as single
    // separators.
    DB_PATH = String.format("//data//data//%s//databases//",
        context.getPackageName());
    DB_NAME = dbName;
  }

/**
 * Creates a empty database on the system and rewrites it with the external
 * file. This is done by copying the database from assets directory.
 */
  public void createDataBase() {
    boolean dbExist = checkDataBase();
    if (dbExist) {
      // reading database version
      SQLiteDatabase database = SQLiteDatabase.openDatabase(
          DB_PATH + DB_NAME, null, SQLiteDatabase.OPEN_READONLY);
      // onUpgrade below deletes the file by name and copies it again. It never touches the closed
      // handle passed to it.
      int dbVersion = database.getVersion();
      // closing user temp database connection
      database.close();
      // recreate database if it is older than DB_VERSION
      if ((DB_VERSION > dbVersion) & DB_NAME.contains("statuses_")) {
      // this will call onUpgrade method
      onUpgrade(database, dbVersion, DB_VERSION);
      }
    }

    // getReadableDatabase first creates the empty file and its directory, and the asset copy then
    // overwrites it. A failed copy is raised as an Error, not as a checked exception.
    if (!dbExist) {
      // create empty database in the system
      getReadableDatabase().close();
      try {
        copyZipDataBase();

      } catch (IOException e) {
        Log.e(getClass().toString(), "Copying error");
        throw new Error("Error copying database!");
      }
    }
    else {
      // Also reached after an upgrade, because dbExist keeps the value read before onUpgrade
      // recreated the file.
      Log.i(getClass().toString(), "Database already exists");
    }
  }

  /**
   * Check if the database exists and, for the "statuses" database, if its version is current.
   *
   * @return true if the database with path described in DB_PATH static variable exists.
   */
  public static boolean checkNetDataBase(Context _context, String dbName) {
    // get database path
    DB_PATH = String.format("//data//data//%s//databases//", _context.getPackageName());
    DB_NAME = dbName;
    SQLiteDatabase checkDB = null;
    try {
      checkDB = SQLiteDatabase.openDatabase(DB_PATH + DB_NAME, null, SQLiteDatabase.OPEN_READONLY);
    }
    catch (SQLException e){
      Log.e(_context.getClass().toString(), "Error while checking db");
    }

    // The result is false when the file cannot be opened, or when the name is exactly "statuses"
    // and its stored version is below DB_VERSION.
    boolean boolReturn = checkDB != null;

    if (checkDB != null)
      checkDB.close();

    if (checkDB != null) {
      // open existing database again to get its version
      SQLiteDatabase assetsDatabase = SQLiteDatabase.openDatabase(
              DB_PATH + DB_NAME, null, SQLiteDatabase.OPEN_READONLY);
      int assetsVersion = assetsDatabase.getVersion();

      // closing temp database connection
      assetsDatabase.close();

      // an outdated "statuses" database counts as missing
      if (DB_NAME.equals("statuses") & (DB_VERSION > assetsVersion))
        boolReturn = false;
      }

    return boolReturn;
  }

  /**
   * Check if the database already exist to avoid re-copying
   * the file each time you open the application.
   *
   * @return true if database exists, false if not
   */
  private boolean checkDataBase() {

    SQLiteDatabase checkDB = null;
    try {
      checkDB = SQLiteDatabase.openDatabase(
              DB_PATH + DB_NAME, null, SQLiteDatabase.OPEN_READONLY);
    }
    catch (SQLException e){
      Log.e(getClass().toString(), "Error while checking db");
    }
    if (checkDB != null) {
      checkDB.close();
    }
    return checkDB != null;
  }

  /**
   * Copies the database from the local assets-folder
   * to the just created empty database in the system folder
   * from where it can be accessed and handled. This is done by transferring
   * byte stream.
   */
  private void copyDataBase() throws IOException {
    // Open the local db as the input stream
    InputStream myInput = context.getAssets().open(DB_NAME);
    String outFileName = DB_PATH + DB_NAME;
    // Open the empty db as the output stream
    OutputStream myOutput = new FileOutputStream(outFileName);
    // Transfer bytes from the input file to the output file
    byte[] buffer = new byte[1024];
    int length;
    while ((length = myInput.read(buffer)) > 0) {
      myOutput.write(buffer, 0, length);
    }
    // Close the streams
    myOutput.close();
    myInput.close();
  }

  private void copyZipDataBase() throws IOException {
    // Open the zip file as input stream
    InputStream myInput = context.getAssets().open(DB_NAME + ".zip");
    File miDirectorio = new File(DB_PATH);
    // mkdir creates only the last directory level, not missing parents.
    if(!miDirectorio.exists()){
      miDirectorio.mkdir();
    }
    // Only the first entry of the archive is used. An empty archive yields null, and the copy
    // stops with SQLiteAssetException.
    myInput = getFileFromZip(myInput);
    if (myInput == null) {
      throw new SQLiteAssetException("Archive is missing a SQLite database file");
    }
    String outFileName = DB_PATH + DB_NAME;
    OutputStream myOutput = new FileOutputStream(outFileName);
    byte[] buffer = new byte[1024];
    int length;
    // read returns -1 at end of stream, which ends the loop.
    while ((length = myInput.read(buffer)) > 0) {
      myOutput.write(buffer, 0, length);
    }
    myOutput.close();
    myInput.close();
  }



  public SQLiteDatabase openDataBase() throws SQLException {
    String path = DB_PATH + DB_NAME;
    // The database is opened once, after making sure the asset copy exists. Later calls return the
    // same handle.
    if (database == null) {
      createDataBase();
      database = SQLiteDatabase.openDatabase(path, null,
          SQLiteDatabase.OPEN_READWRITE);
    }
    return database;
  }

  /**
   * Closes the handle from openDataBase as well as any database the helper opened itself.
   */
  @Override public synchronized void close() {
      if (database != null)
        database.close();
      super.close();
  }

  @Override
  public void onCreate(SQLiteDatabase db) { }

  /**
   * Deletes the old database file and copies another one from the assets.
   *
   * @param db         The database.
   * @param oldVersion The old database version.
   * @param newVersion The new database version.
   */
  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      // erase old database instance
      context.deleteDatabase(DB_NAME);
      // create new database from assets folder
      createDataBase();
  }

  private ZipInputStream getFileFromZip(InputStream zipFileStream) throws IOException {
    ZipInputStream zis = new ZipInputStream(zipFileStream);
    ZipEntry ze;
    while ((ze = zis.getNextEntry()) != null) {
      Log.w(TAG, "extracting file: '" + ze.getName() + "'...");
      return zis;
    }

    return null;
  }

  public class SQLiteAssetException extends SQLiteException{

    public SQLiteAssetException() {
      super();
    }

    public SQLiteAssetException(String error) {
      super(error);
    }

  }
}
