/*
 * Builds a home-screen widget that shows how many reminder events fall today, tomorrow and within
 * two to seven days. buildUpdate reads per-widget settings stored under keys ending in the widget
 * id, loads entries and optionally holidays through DBAdapter, counts them by days remaining, and
 * fills a RemoteViews whose tap opens BirthdayActivity. onUpdate and updateWidget push that result
 * to the AppWidgetManager, and onDeleted removes the same per-widget keys when a widget goes away.
 * loadContactPhoto is a standalone helper that turns a contact id into a Bitmap.
 */
package my.cylavik.widget;

import android.Manifest;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeMap;

import my.cylavik.BirthdayActivity;
import my.cylavik.BirthdayBean;
import my.cylavik.DBAdapter;
import my.cylavik.R;
import my.cylavik.util.BirthdayComparator;
import my.cylavik.util.PermissionUtils;

public class MyWidgetIconProvider extends AppWidgetProvider {
	static final String LOG_TAG = "myLogs";
	/**
	 * Static, so one value is shared by every widget instance; buildUpdate sets it to 0 on each
	 * build.
	 */
	static int Category;

	private static final String ACTION_ON_CLICK = "ACTION_ON_CLICK";

	/**
	 * Rebuilds and pushes the views for a single widget; buildUpdate opens the preferences itself,
	 * so the result depends only on the context and the id.
	 */
	static void updateWidget(Context context, AppWidgetManager appWidgetManager,
			SharedPreferences sp, int appWidgetId) {
		Log.d(LOG_TAG, "updateWidget " + appWidgetId);

		appWidgetManager.updateAppWidget(appWidgetId,
				buildUpdate(context, appWidgetId));
	}

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		Log.d(LOG_TAG, "onUpdate " + Arrays.toString(appWidgetIds));

		context.getSharedPreferences("widget_pref", Context.MODE_PRIVATE);
		// Each widget is built separately because its settings are stored under keys that end in
		// its own id.
		for (int appWidgetId : appWidgetIds) {
			appWidgetManager.updateAppWidget(appWidgetId,
					buildUpdate(context, appWidgetId));
		}
	}

	public static RemoteViews buildUpdate(Context context, int appWidgetId) {
		SharedPreferences sharedPref = context.getSharedPreferences(
				"widget_pref", Context.MODE_PRIVATE);
		Category = 0;

		// Construct the RemoteViews object
		RemoteViews views = new RemoteViews(context.getPackageName(),
				R.layout.widget_icon_layout);

		// The id is appended without a separator, so widget 12 reads "widget_holiday_show12"; a
		// widget with no saved setting gets false.
		final boolean showHolidays = sharedPref.getBoolean(
				"widget_holiday_show" + appWidgetId, false);
		final boolean showMemoryDays = sharedPref.getBoolean("widget_memoryday_show"
				+ appWidgetId, false);

		DBAdapter db = DBAdapter.getInstance(context);
		db.open();
		Cursor cursor;
		// Unlike the per-widget flags, this one comes from the app-wide default preferences; it is
		// passed to the query as 1 or 0.
		int filterNoRem = android.preference.PreferenceManager.getDefaultSharedPreferences(context).getBoolean("filterNoRem", false) ? 1 : 0;
		// Becomes 1 when READ_CONTACTS is not granted, so the query can account for the missing
		// permission.
		int noContactsPermission = !PermissionUtils.hasPermission(context,
				Manifest.permission.READ_CONTACTS) ? 1 : 0;
		// Passes 0 when memory days are to be shown and 1 otherwise.
		if (showMemoryDays)
			cursor = db.getAllEntriesForView(0, filterNoRem, noContactsPermission);
		else
			cursor = db.getAllEntriesForView(1, filterNoRem, noContactsPermission);//select records from general cursor
		ArrayList<BirthdayBean> tmp = new ArrayList<BirthdayBean>();
		// The reminder column is read first, so rows without an active reminder skip the remaining
		// column reads and are never added.
		while (cursor.moveToNext()) {			
			BirthdayBean bb = new BirthdayBean();
			bb.setReminder(cursor.getInt(cursor
					.getColumnIndex("reminder")));
			// only entries with an active reminder are taken
			if(bb.isReminder()>0){
			bb.setRowId(cursor.getLong(cursor
					.getColumnIndex("_id")));
			bb.setName(cursor.getString(cursor
					.getColumnIndex("name")));
			bb.setContactId(cursor.getLong(cursor
					.getColumnIndex("contact_id")));
			bb.setAppId(cursor.getLong(cursor
					.getColumnIndex("app_id")));
			bb.setAppImg(cursor.getString(cursor
					.getColumnIndex("app_img")));
			bb.setBirthday(cursor.getString(cursor
					.getColumnIndex("bday")));
			bb.setEventType(cursor.getInt(cursor
					.getColumnIndex("event_type")));
			bb.setEventLabel(cursor.getString(cursor
					.getColumnIndex("event_label")));
			tmp.add(bb);
			}
			
		}
		cursor.close();
		// Holiday rows are appended to the same list with contact id 0, app id 0, image "0" and
		// event type 4, since they have no contact behind them.
		if (showHolidays) {
			cursor = db.getAllHolidaysForView();
			while (cursor.moveToNext()) {				
				BirthdayBean bb = new BirthdayBean();
				bb.setRowId(cursor.getLong(cursor
						.getColumnIndex("_id")));
				bb.setName(cursor.getString(cursor
						.getColumnIndex("name")));
				bb.setContactId(0);
				bb.setAppId(0);
				bb.setAppImg("0");
				bb.setBirthday(cursor.getString(cursor
						.getColumnIndex("bday")));
				// Holidays are not filtered here; the counting loop below applies the reminder
				// check to them.
				bb.setReminder(cursor.getInt(cursor
						.getColumnIndex("reminder")));
				bb.setEventType(4);
				bb.setEventLabel(cursor.getString(cursor
						.getColumnIndex("event_label")));
				tmp.add(bb);
			}

		}
		//temp array of beans

		BirthdayBean[] tmpArray = new BirthdayBean[tmp.size()];
		tmpArray = tmp.toArray(tmpArray);
		// The counts below do not depend on this order.
		Arrays.sort(tmpArray, new BirthdayComparator());//sort temp array
		TreeMap<Integer, ArrayList<BirthdayBean>> birthdays = new TreeMap<Integer, ArrayList<BirthdayBean>>();
		int N = 0;// temp today 
		int N1 = 0;// temp 1
		int N7 = 0;// temp >1 and < 8
		// Sorts each entry into one bucket by days remaining; for example values 0, 1, 3 and 10
		// give N=1, N1=1, N7=1, and the 10 is not counted, nor is any value below 0.
		for (int i = 0; i < tmp.size(); i++) {
			BirthdayBean bb = tmpArray[i];
			int daysBefore = bb.getDaysRemaining();
			// Needed for holiday entries, which skip the reminder check when loaded.
			if(bb.isReminder()>0){
			if (daysBefore == 0) {
				N++;
			} else if (daysBefore == 1) {
				N1++;
			
			} else {
				if (daysBefore < 8 & daysBefore > 1) {
					N7++;
				}
			}}
		}
		//print how many events for today/tomorrow/in 7 days
		if (N == 0) {
			// A zero count still gets its text but is made INVISIBLE, which keeps its layout
			// space, unlike GONE.
			views.setTextViewText(R.id.numsBDays, String.valueOf(N));
			views.setViewVisibility(R.id.numsBDays, View.INVISIBLE);
		} else {
			views.setTextViewText(R.id.numsBDays, String.valueOf(N));
			views.setViewVisibility(R.id.numsBDays, View.VISIBLE);
		}
		if (N1 == 0) {
			views.setTextViewText(R.id.nums1days, String.valueOf(N1));
			views.setViewVisibility(R.id.nums1days, View.INVISIBLE);
		} else {
			views.setTextViewText(R.id.nums1days, String.valueOf(N1));
			views.setViewVisibility(R.id.nums1days, View.VISIBLE);
		}
		if (N7 == 0) {
			views.setTextViewText(R.id.nums7days, String.valueOf(N7));
			views.setViewVisibility(R.id.nums7days, View.INVISIBLE);
		} else {
			views.setTextViewText(R.id.nums7days, String.valueOf(N7));
			views.setViewVisibility(R.id.nums7days, View.VISIBLE);
		}
		cursor.close();//release cursor
		// The widget id travels as an extra so the activity knows which widget was tapped.
		Intent widgetForward = new Intent(context, BirthdayActivity.class);
		widgetForward.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		// Using the widget id as request code keeps one PendingIntent per widget, so
		// FLAG_UPDATE_CURRENT replaces only that widget's extras.
		PendingIntent pi = PendingIntent.getActivity(context, appWidgetId,
				widgetForward, PendingIntent.FLAG_UPDATE_CURRENT);
		// The whole root layout becomes the tap target.
		views.setOnClickPendingIntent(R.id.rlayout, pi);

		return views;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
		// The null check comes first because broadcasts without an action reach this receiver too.
		if (intent.getAction() != null
				&& intent.getAction().equals(ACTION_ON_CLICK)) {
			Intent yourIntent = new Intent(context, BirthdayActivity.class);
			yourIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			// android.app.TaskStackBuilder exists only from API 16, so on older devices this
			// branch starts nothing.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				TaskStackBuilder.create(context)
						// Add all parents of this activity to the stack
						.addNextIntentWithParentStack(yourIntent)
						// Click this to go to your app
						.startActivities();
			}
		}
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
		Log.d(LOG_TAG, "onDeleted " + Arrays.toString(appWidgetIds));
		// удаляем Preferences
		SharedPreferences sp = context.getSharedPreferences("widget_pref",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		// Removes every per-widget key for each deleted id, including the two display flags read
		// in buildUpdate.
		for (int appWidgetId : appWidgetIds) {
			editor.remove("widget_color_" + appWidgetId);
			editor.remove("widget_shape_" + appWidgetId);
			editor.remove("widget_theme_" + appWidgetId);
			editor.remove("widget_shape_flag" + appWidgetId);
			editor.remove("widget_textsize_" + appWidgetId);
			editor.remove("widget_holiday_show" + appWidgetId);
			editor.remove("widget_memoryday_show" + appWidgetId);
		}
		// commit writes synchronously before the callback returns.
		editor.commit();
	}

	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
	}

	/**
	 * Returns null when the contact has no photo, when reading contacts is refused with a
	 * SecurityException, or when the photo stream fails. The stream is closed after decoding.
	 */
	public static Bitmap loadContactPhoto(ContentResolver cr, long id) {
		// Builds the contact URI from its row id, e.g. id 5 gives the contacts content URI with
		// "/5" appended.
		Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
		InputStream input;
		try {
			input = ContactsContract.Contacts.openContactPhotoInputStream(cr, uri);
			if (input == null) {
				return null;
			}
			try {
				// decodeStream returns null when the bytes cannot be decoded, and the finally
				// closes the stream even if decoding throws.
				return BitmapFactory.decodeStream(input);
			} finally {
				input.close();
			}
		} catch (SecurityException | IOException e) {
			// no permission to read contacts, or the photo stream failed
			e.printStackTrace();
		}
		return null;
	}
}
