package my.cylavik.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.sql.Time;

/**
 * The reminder settings, read from the default preferences that the settings screen writes.
 * List and time settings are kept as strings there, as list preferences store them.
 */
public class Preferences {

	public static final String KEY_ACTIVATE_SERVICE = "activateService";
	/** Time of day of the reminder, "HH:mm". */
	public static final String KEY_UPDATE_TIME = "updateTime";
	/** How many days before an event the reminding begins, as a string. */
	public static final String KEY_DAYS_BEFORE = "daysBeforeReminder";
	/** 0 every day, 1 every second day counted back plus the day itself, 2 the first day plus the day itself. */
	public static final String KEY_NOTIFICATION_MODE = "notificationMode";

	private static Preferences instance;

	private final Context context;
	private final SharedPreferences prefs;

	private Preferences(Context context) {
		this.context = context;
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	/** One instance per application. */
	public static synchronized Preferences getInstance(Context context) {
		if (instance == null || instance.context != context.getApplicationContext())
			instance = new Preferences(context.getApplicationContext());
		return instance;
	}

	public boolean getActivateService() {
		return prefs.getBoolean(KEY_ACTIVATE_SERVICE, false);
	}

	public Time getUpdateTime() {
		String[] time = prefs.getString(KEY_UPDATE_TIME, "09:00").split(":");
		return Time.valueOf(Integer.parseInt(time[0].trim()) + ":" + Integer.parseInt(time[1].trim()) + ":00");
	}

	public int getDaysBeforeReminder() {
		return Integer.parseInt(prefs.getString(KEY_DAYS_BEFORE, "3"));
	}

	public int getNotificationMode() {
		return Integer.parseInt(prefs.getString(KEY_NOTIFICATION_MODE, "0"));
	}
}
