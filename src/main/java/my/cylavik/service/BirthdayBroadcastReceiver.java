/*
 * Runs a daily reminder cycle. start schedules a one-shot alarm at the time of day chosen in the
 * preferences; its broadcast comes back to onReceive with the timed extra, and onReceive posts the
 * due notifications and then calls start again to set the next alarm. notifyBirthdays (view 3,
 * plus view 9 when memory days are on) and notifyHolidays each read DBAdapter rows into
 * BirthdayBean objects, keep the entries the reminder window and notification mode allow, group
 * names by days remaining and post one notification per kind. The time of the last completed run
 * is shared through the default SharedPreferences key alarm_on_reboot. stop cancels the alarm, and
 * restart cancels it and schedules it again.
 */
package my.cylavik.service;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;

import java.sql.Time;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import my.cylavik.BirthdayActivity;
import my.cylavik.BirthdayBean;
import my.cylavik.Constants;
import my.cylavik.DBAdapter;
import my.cylavik.R;
import my.cylavik.database.Preferences;
import my.cylavik.util.BirthdayComparator;
import my.cylavik.util.PermissionUtils;
import my.cylavik.util.StringUtils;

/**
 * Covers the deprecated android.preference.PreferenceManager used to read settings in onReceive
 * and in both notify methods.
 */
@SuppressWarnings("deprecation")
public class BirthdayBroadcastReceiver extends BroadcastReceiver {

	private final static String DB = "birthdays";
	private static final String DATABASE_TABLE = "birthdays";
	private static final String TABLE_HOLIDAYS = "mycelebrations";

	/**
	 * Extra key put on the BirthdayActivity intent; the value is 0 for birthdays, 1 for holidays
	 * and 2 for memory days.
	 */
	static final String KEY_SELECT = "selectItem";
	/**
	 * These KEY_ names are the cursor column names read when rows are turned into BirthdayBean
	 * objects.
	 */
	public static final String KEY_ROWID = "_id";
	public static final String KEY_CONTACTID = "contact_id";
	public static final String KEY_NAME = "name";
	public static final String KEY_BDAY = "bday";
	public static final String KEY_REMINDER = "reminder";
	public static final String KEY_NUMS = "nums";

	public static final String KEY_LASTSYNC = "last_sync";
	public static final String KEY_APPID = "app_id";
	public static final String KEY_EVENTID = "event_id";
	public static final String KEY_EVENTTYPE = "event_type";

	/**
	 * Boolean extra set by createPendingIntent, so a broadcast from our own alarm can be told
	 * apart from any other broadcast reaching this receiver.
	 */
	private static final String TIMED = "timed";

	/**
	 * Notifies when the broadcast comes from our alarm, or when at least 24 hours have passed
	 * since the last recorded run. With no stored time the default 0 makes the gap huge, so the
	 * first run always passes. start is called whatever happens, because each alarm fires only
	 * once.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		SharedPreferences mgr = PreferenceManager
				.getDefaultSharedPreferences(context);
		// Timestamp in milliseconds of the last run that actually posted notifications; it is only
		// rewritten inside the activateService branch.
		long lastUpdated = mgr.getLong("alarm_on_reboot", 0);
		long now = System.currentTimeMillis();
		// Converted to seconds so it can be compared with 86400, the number of seconds in 24
		// hours.
		long sinceLastTime = (now - lastUpdated) / 1000;

		// if this is an alarm triggered event (which calls us with timed=true)

		if (intent.getBooleanExtra(TIMED, false)
				|| sinceLastTime >= 86400 /* 24 hours */) {
			// check if the reminder settings are activated
			if (mgr.getBoolean("activateService", false)) {
				// View 3 selects the birthday entries.
				notifyBirthdays(context, 3);
				if (mgr.getBoolean("memory_days", false)) {
					// notify celebrations
					notifyBirthdays(context, 9);
				}
				// notify holidays
				notifyHolidays(context);

				// save lastUpdate
				SharedPreferences.Editor edit = mgr.edit();
				// Stored only after the notify calls return, so a run that throws before here is
				// not recorded and the 24-hour check still lets the next broadcast through.
				edit.putLong("alarm_on_reboot", now);
				// commit writes synchronously, so the value is on disk before the receiver
				// returns.
				edit.commit(); // ignore result
			}
		}

		// reset alarm
		start(context);
	}

	/**
	 * Builds the broadcast that brings control back to onReceive with TIMED set. Request code 0
	 * and the same explicit intent give the same PendingIntent identity on every call, which is
	 * how stop can cancel the alarm that start registered.
	 */
	private static PendingIntent createPendingIntent(Context context) {
		Intent i = new Intent(context, BirthdayBroadcastReceiver.class);
		i.putExtra(TIMED, true);

		return (PendingIntent.getBroadcast(context, 0, i,
				PendingIntent.FLAG_UPDATE_CURRENT));
	}

	/**
	 * Registers the three notification channels on Android O and later, then sets the next alarm.
	 * It runs after every onReceive, so the channels are created again on each daily run.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	public static void start(Context context) {

		// Oreo or higher; Build Notifications Channels
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager mNotificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);

			Resources resources = context.getResources();
			String appName = resources.getString(R.string.app_name);
			// Holiday and memory-day channels take their names from entries 1 and 2 of this array,
			// so it must have at least three entries.
			String[] drawerItems = resources.getStringArray(R.array.drawer_array);

			// create Notification Channels
			NotificationChannel mChannel = new NotificationChannel(Constants.CHANNEL_BIRTHDAY, appName,
					NotificationManager.IMPORTANCE_HIGH);
			// Configure the notification channel.
			mChannel.enableLights(true);
			mChannel.setLightColor(Color.GREEN);
			mChannel.enableVibration(false);
			mNotificationManager.createNotificationChannel(mChannel);

			NotificationChannel mChannelHoliday = new NotificationChannel(Constants.CHANNEL_HOLIDAY, drawerItems[1],
					NotificationManager.IMPORTANCE_HIGH);
			// Configure the notification channel.
			mChannelHoliday.enableLights(true);
			mChannelHoliday.setLightColor(Color.GREEN);
			mChannelHoliday.enableVibration(false);
			mNotificationManager.createNotificationChannel(mChannelHoliday);

			NotificationChannel mChannelMemoDays = new NotificationChannel(Constants.CHANNEL_MEMODAYS, drawerItems[2],
					NotificationManager.IMPORTANCE_HIGH);
			// Configure the notification channel.
			mChannelMemoDays.enableLights(true);
			mChannelMemoDays.setLightColor(Color.GREEN);
			mChannelMemoDays.enableVibration(false);
			mNotificationManager.createNotificationChannel(mChannelMemoDays);
		}

		AlarmManager am = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);

		// get time from the settings
		final Preferences preferences = Preferences.getInstance(context);
		// Only the hour and minute of this stored time are used; its date part is ignored.
		Time oTime = preferences.getUpdateTime();
		Calendar updateTime = Calendar.getInstance();
		updateTime.setTime(oTime);

		// set for the next time
		Calendar cal = Calendar.getInstance();
		// Takes today's date and applies the stored hour and minute, with seconds and milliseconds
		// set to their minimum of zero so the alarm lands on the minute.
		cal.set(Calendar.HOUR_OF_DAY, updateTime.get(Calendar.HOUR_OF_DAY));
		cal.set(Calendar.MINUTE, updateTime.get(Calendar.MINUTE));
		cal.set(Calendar.SECOND, cal.getActualMinimum(Calendar.SECOND));
		cal.set(Calendar.MILLISECOND, cal.getActualMinimum(Calendar.MILLISECOND));
		// compare it to the present time
		if (cal.before(Calendar.getInstance())) {
			// If today's slot has already passed, the alarm moves to tomorrow. Example: stored
			// 08:30, now 09:00, so today 08:30 is before now and the alarm is set for 08:30
			// tomorrow. Stored 08:30, now 07:00, so the alarm stays at 08:30 today.
			cal.add(Calendar.DATE, 1);// add a day
		}

		// set new alarm
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				// Before KitKat, set was already exact; from KitKat on, set may be batched, so
				// setExact is used to keep the chosen minute.
				am.setExact(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), createPendingIntent(context));
			} else {
				am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), createPendingIntent(context));
			}
		} else {
			//Executes the alarm just in time even when device is in low-power mode
			am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), createPendingIntent(context));
		}
	}

	/**
	 * Cancel the reminder service.
	 * 
	 */
	public static void stop(Context context) {
		// Cancelling needs a PendingIntent equal to the one scheduled, which createPendingIntent
		// produces because it builds the same intent with the same request code.
		AlarmManager am = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);

		PendingIntent pendingIntent = createPendingIntent(context);

		am.cancel(pendingIntent);
		// Also cancels the PendingIntent itself, so the token is dropped and not only the alarm.
		pendingIntent.cancel();
	}

	/**
	 * Restart the reminder service.
	 * 
	 */
	public static void restart(Context context) {
		// Cancel first, then schedule, so a changed update time replaces the old alarm and no
		// second alarm is left running.
		stop(context);
		start(context);
	}

	/**
	 * notifyBirthdays
	 * 
	 * @param context
	 *            application context
	 */
	private void notifyBirthdays(Context context, int view) {

		// Reads the reminder window and notification mode used to filter entries.
		final Preferences preferences = Preferences.getInstance(context);

		// Gets an instance of the NotificationManager service
		NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		Resources resources = context.getResources();

		ArrayList<BirthdayBean> allBirthdays = new ArrayList<BirthdayBean>();

		DBAdapter dbAdapter = DBAdapter.getInstance(context);
		dbAdapter.open();

		// noContactsPerm is 1 when contacts cannot be read and is passed on to the query.
		int noContactsPerm = !PermissionUtils.hasPermission(
				context, "android.permission.READ_CONTACTS") ? 1 : 0;
		int selectItem = 0;
		// View 9 switches the tab index, notification id, PendingIntent request code and channel.
		// Any other view keeps the birthday values: tab 0, notification id 0, request code 10.
		// Separate ids keep birthday and memory-day notifications from replacing each other.
		int intent_id = 10;
		int notification_id = 0;
		String channel_id = Constants.CHANNEL_BIRTHDAY;
		if (view == 9) {
			selectItem = 2;
		    notification_id = 2;
		    intent_id = 12;
			channel_id = Constants.CHANNEL_MEMODAYS;
		}
		// The second argument is always 0 in this class.
		Cursor cursor = dbAdapter.getAllEntriesForView(view, 0, noContactsPerm);

		while (cursor.moveToNext()) {
			BirthdayBean oBirthday = new BirthdayBean();
			oBirthday.setRowId(cursor.getLong(cursor.getColumnIndex(KEY_ROWID)));
			oBirthday.setName(cursor.getString(cursor.getColumnIndex(KEY_NAME)));
			oBirthday.setContactId(cursor.getLong(cursor.getColumnIndex(KEY_CONTACTID)));
			oBirthday.setBirthday(cursor.getString(cursor.getColumnIndex(KEY_BDAY)));
			oBirthday.setReminder(cursor.getInt(cursor.getColumnIndex(KEY_REMINDER)));

			allBirthdays.add(oBirthday);
		}
		cursor.close();

		// sort the birthdays
		BirthdayBean[] arrBirthdays = new BirthdayBean[allBirthdays.size()];
		Arrays.sort(allBirthdays.toArray(arrBirthdays),
				new BirthdayComparator());

		// find today's birthdays
		SortedMap<Integer, List<String>> reminders = new TreeMap<Integer, List<String>>();
		for (int i = 0; i < allBirthdays.size(); i++) {
			BirthdayBean oBirthday = arrBirthdays[i];

			// An entry counts only if it is within the configured number of days and its reminder
			// flag is above 0. The & operator evaluates both sides, which makes no difference here
			// because neither has side effects.
			int daysRemaining = oBirthday.getDaysRemaining();
			String name = oBirthday.getName();

			// Check all birthdays with today, tomorrow, next ....x days
			// according to the values in preferences
			if (daysRemaining <= preferences.getDaysBeforeReminder()
					& oBirthday.isReminder() > 0) {
				boolean notify = false;

				// Check birthdays depending on the notification mode (all
				// reminder days, every second reminder day, start + end)
				if (preferences.getNotificationMode() == 0) {
					notify = true;
				}
				// Examine today and every second reminder day counted back from the first one
				if (preferences.getNotificationMode() == 1) {
					// Mode 1 steps back two days at a time from the window's start, and setting j
					// to -1 ends the loop on a match. Example: window 5 gives 5, 3 and 1, plus 0
					// through the second test; window 4 gives 4, 2 and 0.
					for (int j = preferences.getDaysBeforeReminder(); j >= 0; j = j
							- 2) {
						if (daysRemaining == j || daysRemaining == 0) {
							j = -1;
							notify = true;
						}
					}
				}
				// Examine only today and the first reminder day
				if (preferences.getNotificationMode() == 2) {
					// Mode 2 fires only on the window's first day and on the day itself. Example:
					// window 7 fires at 7 and 0.
					if (daysRemaining == preferences.getDaysBeforeReminder()
							|| daysRemaining == 0) {
						notify = true;
					}
				}
				// Prepare the notification text
				if (notify) {
					// Names are grouped under their days-remaining value; the TreeMap keeps the
					// keys in ascending order, so the text lists today first. Example: two entries
					// today and one in 3 days give {0: two names, 3: one name}.
					List<String> names = reminders.get(daysRemaining);
					if (names == null) {
						names = new ArrayList<String>();
						reminders.put(daysRemaining, names);
					}

					names.add(name);
				}
			}
		}

		List<String> remindersText = new ArrayList<String>();
		int countNames = 0;
		// One text segment per distinct day count; countNames totals all names. In the example
		// above that gives two segments and countNames 3.
		for (Integer daysRemaining : reminders.keySet()) {
			List<String> names = reminders.get(daysRemaining);
			String formattedNames = StringUtils.join(names, ", ").toString();

			remindersText.add(getBirthdayText(resources, daysRemaining, formattedNames));

			countNames += names.size();
		}

		// Closed only after every cursor read and loop is done.
		dbAdapter.close();

		// check if we need to create a notification in the notification bar
		if (remindersText.size() > 0) {

			SharedPreferences mgr = PreferenceManager
					.getDefaultSharedPreferences(context);

			// prepare the notification title
			String title;
			if (view == 9) {
				// The plural form and the number come from countNames, so 1 and 3 names select
				// different plural strings.
				title = String
						.format(resources.getQuantityString(
								R.plurals.notificationTitle_memorydays,
								countNames), countNames);
			} else {
				title = String
						.format(resources.getQuantityString(
								R.plurals.notificationTitle,
								countNames), countNames);
			}

			Intent intent = new Intent(context, BirthdayActivity.class);
			intent.putExtra(KEY_SELECT, selectItem);

			// A distinct request code per kind keeps FLAG_UPDATE_CURRENT from overwriting the
			// selectItem extra held by another kind's PendingIntent.
			PendingIntent contentIntent = PendingIntent.getActivity(context, intent_id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, channel_id);

			Uri notificationSound;
			// The literal default ringtone is the value meaning no custom choice; any other value
			// is taken as a stored sound URI.
			String alarmSound = mgr.getString("ringtone", "default ringtone");
			if (alarmSound.equals("default ringtone")) {
				notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			} else {
				notificationSound = Uri.parse(alarmSound);
			}
			boolean boolSound = mgr.getBoolean("notificationWithSound", false);
			boolean boolVibrate = mgr.getBoolean("notificationWithVibration", false);

			// Outcomes: sound and vibration give lights plus vibrate with sound; sound alone gives
			// lights with sound; vibration alone gives vibrate with no sound; neither gives lights
			// with no sound.
			int defaults = Notification.DEFAULT_LIGHTS;
			if (boolSound & boolVibrate) {
				defaults = Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE;
			} else if (!boolSound) {
				if (boolVibrate) {
					defaults = Notification.DEFAULT_VIBRATE;
				}
				notificationSound = null;
			}

			mBuilder.setTicker(StringUtils.join(remindersText, ", "));
			// From Lollipop the small icon is a separate bar drawable; earlier versions reuse the
			// launcher icon for both sizes.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				mBuilder.setSmallIcon(R.drawable.icon_bar);
				mBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon));
			} else {
				mBuilder.setSmallIcon(R.mipmap.ic_launcher);
				mBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher));
			}
			mBuilder.setWhen(System.currentTimeMillis());
			// Whether a tap dismisses the notification depends on the user's setting, which
			// defaults to false.
			mBuilder.setAutoCancel(mgr.getBoolean("hideNotificationAfterConfirmation", false));
			mBuilder.setContentTitle(title);
			mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(StringUtils.join(remindersText, ", ")));

			mBuilder.setDefaults(defaults);
			mBuilder.setSound(notificationSound);
			mBuilder.setContentText(StringUtils.join(remindersText, ", "));
			mBuilder.setContentIntent(contentIntent);

			// Builds the notification and issues it.
			Notification notification = mBuilder.build();

			// The badge count is set only when more than one name is included.
			if (countNames > 1)
				notification.number = countNames;

			// display the notification
			mNotificationManager.notify(notification_id, notification);
		}
	}

	/**
	 * Chooses the phrase by day count: 0 uses the today string, 1 the tomorrow string, and
	 * anything else the other string, which takes the day count and then the names. Example: 3 and
	 * two names gives the other string with 3 and both names.
	 */
	private String getBirthdayText(Resources resources, int daysRemaining, String formattedNames) {
		String text;
		switch (daysRemaining) {
			case 0:
				text = String.format(
						resources.getString(R.string.notificationText_today),
						formattedNames);
				break;
			case 1:
				text = String.format(
						resources.getString(R.string.notificationText_tomorrow),
						formattedNames);
				break;
			default:
				text = String.format(
						resources.getString(R.string.notificationText_other),
						daysRemaining, formattedNames);
		}
		return text;
	}

	/**
	 * notifyHolidays
	 * 
	 * @param context
	 *            application context
	 */
	private void notifyHolidays(Context context) {

		// Follows the same filtering and grouping steps as notifyBirthdays, but reads the holiday
		// rows and posts on the holiday channel.
		final Preferences preferences = Preferences.getInstance(context);

		// Gets an instance of the NotificationManager service
		NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		Resources resources = context.getResources();

		ArrayList<BirthdayBean> allHolidays = new ArrayList<BirthdayBean>();

		DBAdapter dbAdapter = DBAdapter.getInstance(context);
		dbAdapter.open();

		// Unlike the birthday query, this one takes no view or permission arguments, and the
		// contact id column is not read.
		Cursor cursor = dbAdapter.getAllHolidaysForView();

		while (cursor.moveToNext()) {
			BirthdayBean oBirthday = new BirthdayBean();
			oBirthday.setRowId(cursor.getLong(cursor.getColumnIndex(KEY_ROWID)));
			oBirthday.setName(cursor.getString(cursor.getColumnIndex(KEY_NAME)));
			oBirthday.setBirthday(cursor.getString(cursor.getColumnIndex(KEY_BDAY)));
			oBirthday.setReminder(cursor.getInt(cursor.getColumnIndex(KEY_REMINDER)));
			oBirthday.setNums(cursor.getInt(cursor.getColumnIndex(KEY_NUMS)));

			allHolidays.add(oBirthday);
		}
		cursor.close();

		// sort the birthdays
		BirthdayBean[] arrHolidays = new BirthdayBean[allHolidays.size()];
		Arrays.sort(allHolidays.toArray(arrHolidays),
				new BirthdayComparator());

		// The adapter can close here, earlier than in notifyBirthdays, because every row has
		// already been copied out of the cursor.
		dbAdapter.close();

		// find today's birthdays
		SortedMap<Integer, List<String>> reminders = new TreeMap<Integer, List<String>>();
		for (int i = 0; i < allHolidays.size(); i++) {
			BirthdayBean oHoliday = arrHolidays[i];

			int daysRemaining = oHoliday.getDaysRemaining();
			String name = oHoliday.getName();

			// Check all holidays with today, tomorrow, next ....x days
			// according to the values in preferences
			if (daysRemaining <= preferences.getDaysBeforeReminder()
					& oHoliday.isReminder() > 0) {
				boolean notify = false;

				// Check holidays depending on the notification mode (all
				// reminder days, every second reminder day, start + end)
				if (preferences.getNotificationMode() == 0) {
					notify = true;
				}
				// Examine today and every second reminder day counted back from the first one
				if (preferences.getNotificationMode() == 1) {
					for (int j = preferences.getDaysBeforeReminder(); j >= 0; j = j
							- 2) {
						if (daysRemaining == j || daysRemaining == 0) {
							j = -1;
							notify = true;
						}
					}
				}
				// Examine only today and the first reminder day
				if (preferences.getNotificationMode() == 2) {
					if (daysRemaining == preferences.getDaysBeforeReminder()
							|| daysRemaining == 0) {
						notify = true;
					}
				}
				// Prepare the notification text
				if (notify) {
					List<String> names = reminders.get(daysRemaining);
					if (names == null) {
						names = new ArrayList<String>();
						reminders.put(daysRemaining, names);
					}

					names.add(name);
				}
			}
		}

		List<String> remindersText = new ArrayList<String>();
		int countNames = 0;
		for (Integer daysRemaining : reminders.keySet()) {
			List<String> names = reminders.get(daysRemaining);
			String formattedNames = StringUtils.join(names, ", ").toString();

			// Holidays reuse the birthday phrases for today, tomorrow and later days.
			remindersText.add(getBirthdayText(resources, daysRemaining,
					formattedNames));

			countNames += names.size();
		}
		// check if we need to create a notification in the notification bar
		if (remindersText.size() > 0) {
			SharedPreferences mgr = PreferenceManager
					.getDefaultSharedPreferences(context);

			// prepare the notification title
			String title = String.format(
					resources.getQuantityString(
							R.plurals.notificationTitle_holiday,
							countNames), countNames);

			Intent intent = new Intent(context, BirthdayActivity.class);
			// Tab index 1 and request code 11 are the holiday values, distinct from the 0/10 and
			// 2/12 pairs.
			intent.putExtra(KEY_SELECT, 1);

			PendingIntent contentIntent = PendingIntent.getActivity(
					context, 11, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, Constants.CHANNEL_HOLIDAY);

			Uri notificationSound;
			String alarmSound = mgr.getString("ringtone",
					"default ringtone");
			if (alarmSound.equals("default ringtone")) {
				notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			} else {
				notificationSound = Uri.parse(alarmSound);
			}
			boolean boolSound = mgr.getBoolean("notificationWithSound", false);
			boolean boolVibrate = mgr.getBoolean(
					"notificationWithVibration", false);

			int defaults = Notification.DEFAULT_LIGHTS;
			if (boolSound & boolVibrate) {
				defaults = Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE;
			} else if (!boolSound) {
				if (boolVibrate) {
					defaults = Notification.DEFAULT_VIBRATE;
				}
				notificationSound = null;
			}
			mBuilder.setTicker(StringUtils.join(remindersText, ", "));
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				mBuilder.setSmallIcon(R.drawable.icon_bar);
				mBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon));
			} else {
				mBuilder.setSmallIcon(R.mipmap.ic_launcher);
				mBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher));
			}
			mBuilder.setWhen(System.currentTimeMillis());
			mBuilder.setAutoCancel(mgr.getBoolean(
					"hideNotificationAfterConfirmation", false));
			mBuilder.setContentTitle(title);
			mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(StringUtils.join(remindersText, ", ")));

			mBuilder.setDefaults(defaults);
			mBuilder.setSound(notificationSound);
			mBuilder.setContentText(StringUtils.join(remindersText, ", "));
			mBuilder.setContentIntent(contentIntent);

			// Builds the notification and issues it.
			Notification notification = mBuilder.build();

			if (countNames > 1)
				notification.number = countNames;

			// display the notification
			mNotificationManager.notify(1, notification);
		}
	}

}
