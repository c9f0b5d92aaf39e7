/*
 * Restores the app's "birthdays" database from Google Drive and then reconciles it with the
 * phone's contacts. After a confirmation dialog, Google sign-in runs through
 * startActivityForResult, and its result leads to handleSignInResult, which looks up the backup
 * file on Drive. UpdateDataLoad downloads that file onto the local database path. UpdateData then
 * rewrites contact ids in the restored rows to match phone contacts by name, creates missing
 * contacts, drops unmatched holiday rows and adds to the phone any restored event it lacks. The db
 * field is opened by the restore readers, shared with UpdateData and closed at its end.
 */
package my.cylavik.backup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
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
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.SortedSet;
import java.util.TreeSet;

import my.cylavik.BirthdayBean;
import my.cylavik.DBAdapter;
import my.cylavik.R;
import my.cylavik.database.Database;
import my.cylavik.database.DbSyncService;
import my.cylavik.util.BirthdayComparator;
import my.cylavik.util.DateUtility;
import my.cylavik.util.LocaleHelper;
import my.cylavik.view.comparator.BirthContactNameComparator;
import my.cylavik.view.helper.BirthContact;
import my.cylavik.view.helper.BirthContactHelper;

public class RestoreFilesGDrive extends AppCompatActivity {
	public static final String TAG = null;
	private static final int REQUEST_CODE_SIGN_IN = 1;
	/**
	 * Assigned only after a successful sign-in; UpdateDataLoad relies on it being set.
	 */
	private DriveServiceHelper mDriveServiceHelper;
	/**
	 * Created in UpdateData from the content resolver and used there to read phone contacts and
	 * map raw contacts to contacts.
	 */
	private my.cylavik.database.Database dbContacts;
	/**
	 * Assigned and opened by getRestoreContactId, getRestoreEvents and getCelebrationContacts
	 * before UpdateData writes through it; UpdateData closes it when it finishes.
	 */
	private DBAdapter db = null;

	String fileId;
	ProgressDialog pDialog;
	int flag = 0;

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(LocaleHelper.onAttach(base));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.making_bar);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.restorefvr) + " (Google Drive)?").setCancelable(false).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				requestSignIn();
			}
		}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				finish();
			}
		});
		AlertDialog alert = builder.create();
		alert.setTitle(R.string.restoreDb);
		alert.show();
	}

	/**
	 * Reached only from the Yes button of the confirmation dialog.
	 */
	private void requestSignIn() {
		Log.d(TAG, "Requesting sign-in");
		GoogleSignInClient client = DriveServiceHelper.signInClient(this);

		// The result of the sign-in Intent is handled in onActivityResult.
		startActivityForResult(client.getSignInIntent(), REQUEST_CODE_SIGN_IN);
	}

	/**
	 * Chains two asynchronous tasks: first the account from the sign-in intent, then a Drive
	 * search for a file named "birthdays" of SQLite type. Every failure path shows a toast and
	 * closes the activity, and only a found id moves on to UpdateDataLoad. The listeners are added
	 * without an executor, so they run on the main thread.
	 */
	private void handleSignInResult(Intent result) {
		GoogleSignIn.getSignedInAccountFromIntent(result).addOnSuccessListener(googleAccount -> {
			Log.d(TAG, "Signed in as " + googleAccount.getEmail());

			// Use the authenticated account to sign in to the Drive service.
			mDriveServiceHelper = DriveServiceHelper.forAccount(this, googleAccount);

			mDriveServiceHelper.searchFile("birthdays", "application/x-sqlite3")
					.addOnSuccessListener(fileMetadata -> {
						if (fileMetadata.getId() != null) {
							fileId = fileMetadata.getId();
							UpdateDataLoad(fileId);
						} else {
							showMessage(getString(R.string.restore_error));
							finish();
						}
					})
					.addOnFailureListener(exception -> {
						Log.e(TAG, "Couldn't read file.", exception);
						showMessage("Problem while retrieving results");
						finish();
					});
		})
				.addOnFailureListener(new OnFailureListener() {
					@Override
					public void onFailure(@NonNull Exception e) {
						Log.e(TAG, "Unable to sign in.", e);
						showMessage(getString(R.string.restore_error));
						finish();
					}
				});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
		switch (requestCode) {
			case REQUEST_CODE_SIGN_IN:
				// A cancelled sign-in or missing result data closes the activity without restoring
				// anything.
				if (resultCode == Activity.RESULT_OK && resultData != null) {
					handleSignInResult(resultData);
				} else
					finish();

				break;
		}

		// Results under other request codes are only passed to the superclass.
		super.onActivityResult(requestCode, resultCode, resultData);
	}

	/**
	 * Passes the app's own database file as the download target, so the local database is
	 * replaced. UpdateData runs only after the download succeeded, and the sync service and image
	 * cleanup follow in that order before the activity closes.
	 */
	private void UpdateDataLoad(String fileId) {
		String backupDBPath = getDatabasePath("birthdays").getPath();
		File filePath = new File(backupDBPath);

		mDriveServiceHelper.downloadFile(filePath, fileId)
				.addOnSuccessListener(new OnSuccessListener<Void>() {
					@Override
					public void onSuccess(Void aVoid) {
						UpdateData();

						//run db sync service
						DbSyncService.syncService(getApplicationContext());

						//Delete UnusedImgAppContact
						DBAdapter dbUnImg = DBAdapter.getInstance(getApplicationContext());
						dbUnImg.open();
						dbUnImg.delUnusedImgAppContact();
						dbUnImg.close();

						showMessage(getString(R.string.restore_success));
						finish();
					}
				})
				.addOnFailureListener(exception -> {
					showMessage(getString(R.string.backup_error));
					finish();
				});
	}

	/**
	 * Part 1 matches restored rows to phone contacts by exact name and moves their contact_id to
	 * the phone's id. It does this first for the rows from getRestoreContactId (third argument 1),
	 * then for holiday rows (argument 2). Part 2 inserts into the phone every restored event that
	 * has no phone event with the same contact, date, type and label.
	 */
	private void UpdateData() {
		dbContacts = new Database(getApplicationContext().getContentResolver());

		//**Часть 1 - Изменение ID контактов и удаление контактов**//
		//Считывание данных с контактов телефона
		List<BirthContact> bCList = BirthContactHelper.createBirthContactList(dbContacts.getAllContacts(0));
		// A TreeSet keeps one entry per value the name comparator ranks equal, so phone contacts
		// it treats as duplicates are matched only once.
		SortedSet<BirthContact> cSortedBContacts = new TreeSet<>(new BirthContactNameComparator());
		Iterator<BirthContact> bCEntries = bCList.iterator();
		while (bCEntries.hasNext()) {
			cSortedBContacts.add(bCEntries.next());
		}

		//Перебор контактов из резервной копии
		ArrayList<BirthdayBean> bDay = getRestoreContactId();
		BirthdayBean bD[] = new BirthdayBean[bDay.size()];

		// toArray fills bD itself because bD is exactly the list's size, so the sort orders bD.
		// The loop below reads bD, not the unsorted list.
		Arrays.sort(bDay.toArray(bD), new BirthdayComparator());
		// Rows are moved to the negated new id first and given the new id only after the loop, so
		// a later entry whose old id equals a new id does not move them again.
		ArrayList<Integer> newIds = new ArrayList<>();

		for (int i = 0; i < bDay.size(); i++) {
			BirthdayBean bD1 = bD[i];
			String nameDB = bD1.getName();
			boolean isFound = false;
			Iterator<BirthContact> bCEntries2 = cSortedBContacts.iterator();

			while (bCEntries2.hasNext()) {
				BirthContact bc2 = bCEntries2.next();

				String nameC = bc2.getContact().getName();
				int contactIdC = bc2.getContact().getId();

				// Every phone contact with the same name is visited, and each one whose id differs
				// queues a rewrite. A null backup name never matches, so it leads to a new
				// contact.
				if (nameDB != null && nameDB.equals(nameC)) {
					isFound = true;
					if (contactIdC != bD1.getContactId()) {//DB-1,contactId Cursor-0
						db.updateContactId(bD1.getContactId(), -contactIdC, 1);//Совпадает и ID не совпадает, обновляем ID
						newIds.add(contactIdC);
					}
				}
			}

			if (!isFound) {
				//контакт не найден - создаём новый
				ArrayList<ContentProviderOperation> op_list = new ArrayList<>();
				// Batch: a raw contact with no account, then, when a name exists, a
				// structured-name row linked to it through back reference 0, the index of the
				// first operation.
				op_list.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
						.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
						.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null).build());

				if (nameDB != null) {
					op_list.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
							.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
							.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
							.withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, nameDB).build());
				}

				try {
					ContentProviderResult[] cpResults = getContentResolver().applyBatch(ContactsContract.AUTHORITY, op_list);
					// The first result belongs to the raw contact insert; the last segment of its
					// URI is the new raw contact's id, and the contact holding it is what gets
					// stored.
					int newContactId = dbContacts.getContactIdOfRawContact(cpResults[0].uri.getLastPathSegment());
					db.updateContactId(bD1.getContactId(), -newContactId, 1);//обновление ID
					newIds.add(newContactId);

				} catch (Exception e) {
					// On failure the entry keeps its old id and the loop goes on.
					e.printStackTrace();
					Toast.makeText(getApplicationContext(), "Exception: " + e.getMessage(), Toast.LENGTH_SHORT).show();
				}
			}
		}
		// Example: backup ids 5 and 7 whose phone contacts have ids 7 and 9 become -7 and -9 in
		// the loop, then 7 and 9 here. Rewriting 5 straight to 7 would let the second rewrite
		// carry both to 9.
		for (int newId : newIds) db.updateContactId(-newId, newId, 1);

		//Повторение процедуры с праздниками
		//Считывание данных с контактов телефона
		List<BirthContact> bCListNew = BirthContactHelper.createBirthContactList(dbContacts.getAllContacts(0));
		SortedSet<BirthContact> cSortedBContactsNew = new TreeSet<>(new BirthContactNameComparator());
		Iterator<BirthContact> bCEntriesNew = bCListNew.iterator();
		while (bCEntriesNew.hasNext()) {
			cSortedBContactsNew.add(bCEntriesNew.next());
		}

		//Перебор контактов из резервной копии
		ArrayList<BirthdayBean> celebrationList = getCelebrationContacts();
		BirthdayBean celebrationArray[] = new BirthdayBean[celebrationList.size()];
		celebrationList.toArray(celebrationArray);
		newIds.clear();
		// Unlike the first pass, these entries are not sorted, and an unmatched row is deleted
		// instead of getting a new contact.
		for (int i = 0; i < celebrationList.size(); i++) {
			BirthdayBean bD1 = celebrationArray[i];
			String nameDB = bD1.getName();
			boolean isFound = false;
			Iterator<BirthContact> bCEntries2 = cSortedBContactsNew.iterator();

			while (bCEntries2.hasNext()) {
				BirthContact bc2 = bCEntries2.next();

				String nameC = bc2.getContact().getName();
				int contactIdC = bc2.getContact().getId();

				if (nameDB != null && nameDB.equals(nameC)) {
					isFound = true;
					//DB-1,contactId Cursor-0
					if (contactIdC != bD1.getContactId()) {
						db.updateContactId(bD1.getContactId(), -contactIdC, 2);//Совпадает и ID не совпадает, обновляем ID
						newIds.add(contactIdC);
					}
				}
			}

			if (!isFound) db.deleteEntry((int) bD1.getRowId(), 1);//Совпадение не найдено, запись удаляем
		}
		for (int newId : newIds) db.updateContactId(-newId, newId, 2);

		//**Часть 2 - Создание праздника**//
		ArrayList<BirthdayBean> restoredEvents = getRestoreEvents();
		BirthdayBean restoredEventArray[] = new BirthdayBean[restoredEvents.size()];
		// Same toArray pattern: the sorted arrays are scanned, not the lists.
		Arrays.sort(restoredEvents.toArray(restoredEventArray), new BirthdayComparator());

		ArrayList<BirthdayBean> phoneEvents = getContactIdEvents();
		BirthdayBean phoneEventArray[] = new BirthdayBean[phoneEvents.size()];
		Arrays.sort(phoneEvents.toArray(phoneEventArray), new BirthdayComparator());

		for (int i = 0; i < restoredEvents.size(); i++) {
			BirthdayBean restoredEvent = restoredEventArray[i];
			int contactUID = (int) restoredEvent.getContactId();
			String birthday = restoredEvent.getBirthday();
			int eventType = restoredEvent.getEventType();

			boolean isFound = false;
			int j = 0;
			// Linear scan that stops at the first phone event with the same contact id, date
			// string and type.
			while (j < phoneEvents.size() & !isFound) {
				BirthdayBean phoneEvent = phoneEventArray[j];
				j++;
				int contactUIDPhone = (int) phoneEvent.getContactId();
				if (contactUID == contactUIDPhone) {
					//дата в Рождествах и восстановленных одинакова
					String birthdayPhone = phoneEvent.getBirthday();
					int eventTypePhone = phoneEvent.getEventType();

					if (birthday.equals(birthdayPhone) & eventType == eventTypePhone) {
						String eLabel = restoredEvent.getEventLabel();
						String eLabelPhone = phoneEvent.getEventLabel();
						// Types 3 and 1 are ContactsContract's birthday and anniversary types, and
						// they match without comparing labels. For other types a null label counts
						// as empty, so null and "" are equal.
						if (eventType == 3 | eventType == 1) {
							//пропуск для рождения и юбилея
							isFound = true;
						} else {
							eLabel = (eLabel != null) ? eLabel : "";
							eLabelPhone = (eLabelPhone != null) ? eLabelPhone : "";
							//проверка на совпадение метки события
							if (eLabel.equals(eLabelPhone)) isFound = true;
						}
					}
				}
			}

			if (!isFound) {
				//дата в Рождествах и восстановленных не совпадает
				Cursor cDay1 = getApplicationContext().getContentResolver().query(ContactsContract.Data.CONTENT_URI,
						new String[]{ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID},
						ContactsContract.CommonDataKinds.StructuredName.CONTACT_ID + "='" + contactUID + "' ", null, null);

				if (cDay1.moveToFirst()) {
					contactUID = cDay1.getInt(0);//Cursor не null, получаем ID
				}
				cDay1.close();

				//Создание праздника
				ContentValues values = new ContentValues();
				values.put(ContactsContract.Data.RAW_CONTACT_ID, contactUID);
				values.put(ContactsContract.CommonDataKinds.Event.MIMETYPE, ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE);
				values.put(ContactsContract.CommonDataKinds.Event.TYPE, eventType);
				values.put(ContactsContract.CommonDataKinds.Event.START_DATE, birthday);
				// Type 0 is ContactsContract's custom type. Its label falls back to the app's
				// celebr string when the backup has none.
				if (eventType == 0) {
					String eventLabel = restoredEvent.getEventLabel();
					values.put(ContactsContract.CommonDataKinds.Event.LABEL, (eventLabel != null) ? eventLabel : getString(R.string.celebr));
				}
				getApplicationContext().getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
			}
		}

		//по завершению работы закрываем соединение
		db.close();
	}

	//функция возвращающая список Имен, ContactID и ROW_ID пользователей с БД
	private ArrayList<BirthdayBean> getRestoreContactId() {
		// Opening here is what assigns db for UpdateData. Each bean is filled from the cursor's
		// _id, name and contact_id columns.
		db = DBAdapter.getInstance(getApplicationContext());
		db.open();
		Cursor bDayCursor = db.getAllDistinctContactId();
		ArrayList<BirthdayBean> nDayList = new ArrayList<>();

		while (bDayCursor.moveToNext()) {
			BirthdayBean newRecord = new BirthdayBean();
			newRecord.setRowId(bDayCursor.getLong(bDayCursor.getColumnIndex("_id")));
			newRecord.setName(bDayCursor.getString(bDayCursor.getColumnIndex("name")));
			newRecord.setContactId(bDayCursor.getLong(bDayCursor.getColumnIndex("contact_id")));
			nDayList.add(newRecord);
		}

		bDayCursor.close();
		return nDayList;
	}

	//функция возвращающая список информации о событиях с SQLite
	private ArrayList<BirthdayBean> getRestoreEvents() {
		// Reopens the shared adapter. Each bean also carries the date, reminder, event type and
		// label that part 2 compares.
		db = DBAdapter.getInstance(getApplicationContext());
		db.open();
		Cursor bDayCursor = db.getAllDistinctEntries();
		ArrayList<BirthdayBean> nDayList = new ArrayList<>();

		while (bDayCursor.moveToNext()) {
			BirthdayBean newRecord = new BirthdayBean();
			newRecord.setRowId(bDayCursor.getLong(bDayCursor.getColumnIndex("_id")));
			newRecord.setName(bDayCursor.getString(bDayCursor.getColumnIndex("name")));
			newRecord.setContactId(bDayCursor.getLong(bDayCursor.getColumnIndex("contact_id")));
			newRecord.setBirthday(bDayCursor.getString(bDayCursor.getColumnIndex("bday")));
			newRecord.setReminder(bDayCursor.getInt(bDayCursor.getColumnIndex("reminder")));
			newRecord.setEventType(bDayCursor.getInt(bDayCursor.getColumnIndex("event_type")));
			newRecord.setEventLabel(bDayCursor.getString(bDayCursor.getColumnIndex("event_label")));
			nDayList.add(newRecord);
		}

		bDayCursor.close();
		return nDayList;
	}

	// функция возвращающая список контактов с праздниками с SQLite
	private ArrayList<BirthdayBean> getCelebrationContacts() {
		// Reopens the shared adapter for the holiday pass, which reads only id, name and contact
		// id.
		db = DBAdapter.getInstance(getApplicationContext());
		db.open();
		Cursor bDayCursor = db.getAllHolidaysContacts();
		ArrayList<BirthdayBean> nDayList = new ArrayList<>();

		while (bDayCursor.moveToNext()) {
			BirthdayBean newRecord = new BirthdayBean();
			newRecord.setRowId(bDayCursor.getLong(bDayCursor.getColumnIndex("_id")));
			newRecord.setName(bDayCursor.getString(bDayCursor.getColumnIndex("name")));
			newRecord.setContactId(bDayCursor.getLong(bDayCursor.getColumnIndex("contact_id")));
			nDayList.add(newRecord);
		}

		bDayCursor.close();
		return nDayList;
	}

	// функция получения списка событий из контактов телефона
	private ArrayList<BirthdayBean> getContactIdEvents() {
		ArrayList<BirthdayBean> nDayList = new ArrayList<>();

		ContentResolver cr = getApplicationContext().getContentResolver();
		// Reads every phone data row of event type, ordered by display name, keeping contact id,
		// name, type, label and a date normalized to yyyy-MM-dd. The normalized date lets phone
		// dates compare as strings with restored ones. A row whose date fails to parse is logged
		// and left out.
		Cursor cursor = cr.query(ContactsContract.Data.CONTENT_URI, new String[]{ContactsContract.Data.CONTACT_ID, ContactsContract.Data.PHOTO_ID, ContactsContract.Data.DISPLAY_NAME, ContactsContract.CommonDataKinds.Event.START_DATE, ContactsContract.CommonDataKinds.Event.TYPE, ContactsContract.Data._ID, ContactsContract.CommonDataKinds.Event.LABEL}, ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE + "' ", null, ContactsContract.Data.DISPLAY_NAME);

		if (cursor.getCount() > 0) {
			while (cursor.moveToNext()) {
				BirthdayBean newRecord = new BirthdayBean();
				newRecord.setContactId(cursor.getInt(cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID)));
				newRecord.setName(cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME)));

				//получение даты
				String cBirthday = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Event.START_DATE));

				//получение типа Дня и его Метки
				Integer eventType = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Event.TYPE));
				newRecord.setEventType(eventType);
				// Labels of birthday and anniversary rows are dropped, matching how part 2 ignores
				// labels for these types.
				if (eventType == 3 | eventType == 1) {
					newRecord.setEventLabel(null);//в праздниках по умполчанию оставляем Метку в NULL
				} else {
					newRecord.setEventLabel(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Event.LABEL)));
				}

				try {
					String bcDate;
					//15.10.1969
					//2021-11-03
					DateFormat originalFormat;
					// Dotted dates are parsed here; all others go through DateUtility.
					if (cBirthday.contains(".")) {
						boolean type1 = true;
						//другие языки/формат EU
						if (cBirthday.contains("я") | cBirthday.contains("е") | cBirthday.contains("и") | cBirthday.contains("а") | cBirthday.contains("о")) {
							//русский/формат UA
							type1 = false;

							//convert
							String[] month = cBirthday.split(" ");
							String[] strMonth = new String[]{"янв", "фев", "мар", "апр", "мая", "июн", "июл", "авг", "сен", "окт", "ноя", "дек"};

							String mon = month[1].substring(0, 3);
							boolean checkConv = false;

							// Example: "15 окт. 1969" splits into "15", "окт." and "1969". The
							// first three letters of the middle part match index 9, so the string
							// becomes "15.10.1969".
							for (int j = 0; !checkConv & j < 12; j++) {
								if (strMonth[j].equals(mon)) {
									cBirthday = month[0] + "." + (j + 1) + "." + month[2];
									checkConv = true;
									type1 = true;
								}
							}
						}

						// The parsers below read Russian; the default locale stays as it is.
						Locale locale = new Locale("ru");
						// A matched month was rewritten to digits above, so only a Cyrillic date
						// with an unmatched month uses the "dd MMM yyyy" pattern with Russian
						// month names.
						if (type1) {
							//стандартный или конвертированный русский формат
							originalFormat = new SimpleDateFormat("dd.MM.yyyy", locale);
						} else {
							//русский формат с неизвестным месяцем
							originalFormat = new SimpleDateFormat("dd MMM yyyy", locale);
						}
						String targetFormat = "yyyy-MM-dd";
						SimpleDateFormat formatter = new SimpleDateFormat(targetFormat, Locale.US);
						// Example: "15.10.1969" is read as 15 October 1969 and written as
						// "1969-10-15"; Locale.US keeps the output digits ASCII.
						bcDate = formatter.format(originalFormat.parse(cBirthday));
					} else {
						bcDate = DateUtility.getStandardDate(DateUtility.parseDate(cBirthday));
					}
					newRecord.setBirthday(bcDate);
					nDayList.add(newRecord);
				} catch (ParseException e) {
					Log.e("Birthdays", "An error occured while parsing the birthdate.", e);
				}
			}
		}

		cursor.close();
		return nDayList;
	}

	/**
	 * Long toast on this activity. Callers call finish right after, and the toast stays on screen
	 * anyway.
	 */
	public void showMessage(String message) {
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}
}
