package com.android.providers.contacts;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import java.util.ArrayList;

/**
 * Stand-in for the phone's Contacts provider (authority com.android.contacts), which this host
 * (Robolectric) lacks. Tests and the start register it with
 * Robolectric.setupContentProvider(LocalContactsProvider.class, "com.android.contacts").
 *
 * It keeps contacts, raw contacts and data rows (names, events, phones, e-mails, photos) in an
 * SQLite database of its own, so the selections the app writes as SQL work as on a phone:
 * <ul>
 * <li>contacts: _id, display_name (from the name row), photo_id, has_phone_number;</li>
 * <li>contacts/#/photo: the contact's photo row (data15 = the picture), as
 * Contacts.openContactPhotoInputStream reads it;</li>
 * <li>raw_contacts: _id, contact_id, account_type, account_name, deleted; a new raw contact makes
 * a contact with the same id;</li>
 * <li>data, data/phones, data/emails: the data columns joined with the raw contact's
 * contact_id, account and the contact's display_name, photo_id, has_phone_number;</li>
 * <li>photo_dimensions: display_max_dim, thumbnail_max_dim.</li>
 * </ul>
 * Raw contacts and data rows are inserted, data rows updated and deleted, also through applyBatch
 * (with back-references, in one transaction). Like the phone's provider it refuses callers without
 * READ_CONTACTS / WRITE_CONTACTS.
 */
public class LocalContactsProvider extends ContentProvider {

	private static final int CONTACTS = 1, CONTACTS_PHOTO = 3, RAW_CONTACTS = 4, DATA = 6, PHONES = 8, EMAILS = 9,
			PHOTO_DIMENSIONS = 10;

	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		String a = ContactsContract.AUTHORITY;
		MATCHER.addURI(a, "contacts", CONTACTS);
		MATCHER.addURI(a, "contacts/#/photo", CONTACTS_PHOTO);
		MATCHER.addURI(a, "raw_contacts", RAW_CONTACTS);
		MATCHER.addURI(a, "data", DATA);
		MATCHER.addURI(a, "data/phones", PHONES);
		MATCHER.addURI(a, "data/emails", EMAILS);
		MATCHER.addURI(a, "photo_dimensions", PHOTO_DIMENSIONS);
	}

	/** The contacts as the provider shows them: the name, photo and phone flag come from the data rows. */
	private static final String CONTACT_VIEW = "SELECT c._id AS _id, "
			+ "(SELECT ifnull(d.data1, trim(ifnull(d.data2, '') || ' ' || ifnull(d.data3, ''))) FROM data d "
			+ "JOIN raw_contacts r ON d.raw_contact_id = r._id WHERE r.contact_id = c._id AND d.mimetype = '"
			+ StructuredName.CONTENT_ITEM_TYPE + "' ORDER BY d._id LIMIT 1) AS display_name, "
			+ "(SELECT d._id FROM data d JOIN raw_contacts r ON d.raw_contact_id = r._id WHERE r.contact_id = c._id "
			+ "AND d.mimetype = '" + Photo.CONTENT_ITEM_TYPE + "' AND d.data15 IS NOT NULL "
			+ "ORDER BY d.is_super_primary DESC, d._id LIMIT 1) AS photo_id, "
			+ "EXISTS (SELECT 1 FROM data d JOIN raw_contacts r ON d.raw_contact_id = r._id WHERE r.contact_id = c._id "
			+ "AND d.mimetype = '" + Phone.CONTENT_ITEM_TYPE + "') AS has_phone_number "
			+ "FROM contacts c";

	private SQLiteOpenHelper helper;

	@Override
	public boolean onCreate() {
		helper = new SQLiteOpenHelper(getContext(), "local_contacts.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT)");
				db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, "
						+ "account_type TEXT, account_name TEXT, deleted INTEGER DEFAULT 0)");
				StringBuilder data = new StringBuilder("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ "raw_contact_id INTEGER NOT NULL, mimetype TEXT NOT NULL, is_primary INTEGER DEFAULT 0, "
						+ "is_super_primary INTEGER DEFAULT 0");
				for (int i = 1; i <= 14; i++) data.append(", data").append(i).append(" TEXT");
				db.execSQL(data.append(", data15 BLOB)").toString());
				db.execSQL("CREATE VIEW view_contacts AS " + CONTACT_VIEW);
				db.execSQL("CREATE VIEW view_data AS SELECT d.*, r.contact_id AS contact_id, r.account_type AS account_type, "
						+ "r.account_name AS account_name, c.display_name AS display_name, c.photo_id AS photo_id, "
						+ "c.has_phone_number AS has_phone_number FROM data d JOIN raw_contacts r ON d.raw_contact_id = r._id "
						+ "JOIN view_contacts c ON c._id = r.contact_id");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	private void enforce(String permission) {
		if (getContext().checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
			throw new SecurityException("Permission Denial: the contacts provider requires " + permission);
	}

	/** The selection with an extra condition ANDed in front. */
	private static String and(String condition, String selection) {
		return selection == null || selection.trim().isEmpty() ? condition : condition + " AND (" + selection + ")";
	}

	/** The data rows that the selection picks; it may name the joined columns (contact_id, display_name, ...). */
	private static String inViewData(String selection) {
		return "_id IN (SELECT _id FROM view_data" + (selection == null ? "" : " WHERE " + selection) + ")";
	}

	private static String[] plus(String[] args, String... more) {
		String[] result = new String[(args == null ? 0 : args.length) + more.length];
		System.arraycopy(more, 0, result, 0, more.length);
		if (args != null) System.arraycopy(args, 0, result, more.length, args.length);
		return result;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		enforce(Manifest.permission.READ_CONTACTS);
		SQLiteDatabase db = helper.getReadableDatabase();
		String table;
		switch (MATCHER.match(uri)) {
			case CONTACTS:
				table = "view_contacts";
				break;
			case CONTACTS_PHOTO:
				table = "view_data";
				selection = and("contact_id = ? AND _id = photo_id", selection);
				selectionArgs = plus(selectionArgs, uri.getPathSegments().get(1));
				break;
			case RAW_CONTACTS:
				table = "raw_contacts";
				break;
			case DATA:
				table = "view_data";
				break;
			case PHONES:
			case EMAILS:
				table = "view_data";
				selection = and("mimetype = ?", selection);
				selectionArgs = plus(selectionArgs, MATCHER.match(uri) == PHONES ? Phone.CONTENT_ITEM_TYPE : Email.CONTENT_ITEM_TYPE);
				break;
			case PHOTO_DIMENSIONS:
				MatrixCursor dims = new MatrixCursor(projection != null ? projection
						: new String[] {ContactsContract.DisplayPhoto.DISPLAY_MAX_DIM, ContactsContract.DisplayPhoto.THUMBNAIL_MAX_DIM});
				Object[] row = new Object[dims.getColumnCount()];
				for (int i = 0; i < row.length; i++)
					row[i] = ContactsContract.DisplayPhoto.THUMBNAIL_MAX_DIM.equals(dims.getColumnName(i)) ? 96 : 720;
				dims.addRow(row);
				return dims;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
		Cursor cursor = db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	/** No caller asks for the MIME type of a URI. */
	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		enforce(Manifest.permission.WRITE_CONTACTS);
		SQLiteDatabase db = helper.getWritableDatabase();
		values = values == null ? new ContentValues() : new ContentValues(values);
		long id;
		switch (MATCHER.match(uri)) {
			case RAW_CONTACTS:
				db.beginTransaction();
				try {
					id = db.insertOrThrow("raw_contacts", null, values);
					ContentValues contact = new ContentValues();
					contact.put("_id", id);
					long contactId = db.insertOrThrow("contacts", null, contact);
					ContentValues link = new ContentValues();
					link.put("contact_id", contactId);
					db.update("raw_contacts", link, "_id = ?", new String[] {String.valueOf(id)});
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
				break;
			case DATA:
				id = db.insertOrThrow("data", null, values);
				break;
			default:
				throw new IllegalArgumentException("Cannot insert into " + uri);
		}
		notifyChange();
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		enforce(Manifest.permission.WRITE_CONTACTS);
		if (MATCHER.match(uri) != DATA) throw new IllegalArgumentException("Cannot update " + uri);
		int count = helper.getWritableDatabase().update("data", values, inViewData(selection), selectionArgs);
		if (count > 0) notifyChange();
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		enforce(Manifest.permission.WRITE_CONTACTS);
		if (MATCHER.match(uri) != DATA) throw new IllegalArgumentException("Cannot delete " + uri);
		int count = helper.getWritableDatabase().delete("data", inViewData(selection), selectionArgs);
		if (count > 0) notifyChange();
		return count;
	}

	/** All operations in one transaction: either all are applied or none. */
	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
			throws OperationApplicationException {
		SQLiteDatabase db = helper.getWritableDatabase();
		db.beginTransaction();
		try {
			ContentProviderResult[] results = super.applyBatch(operations);
			db.setTransactionSuccessful();
			return results;
		} finally {
			db.endTransaction();
		}
	}

	private void notifyChange() {
		Context context = getContext();
		context.getContentResolver().notifyChange(ContactsContract.AUTHORITY_URI, null);
	}
}
