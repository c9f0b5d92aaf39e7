package my.cylavik;

import android.app.Application;
import android.content.SharedPreferences;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.PreferenceManager;
import androidx.work.Configuration;

/**
 * The application: holds the one BirthdayViewModel that the calendar screens share, and sets
 * WorkManager up on first use (NotificationWorker), as no library initialiser is merged in.
 */
public class MyBirthday extends Application implements Configuration.Provider {

	private BirthdayViewModel sharedViewModel;

	@Override
	public void onCreate() {
		super.onCreate();
		applyNightMode(PreferenceManager.getDefaultSharedPreferences(this));
	}

	/** The dark_theme setting picks the night or day variant of the DayNight theme. */
	static void applyNightMode(SharedPreferences prefs) {
		AppCompatDelegate.setDefaultNightMode(prefs.getBoolean("dark_theme", false)
				? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);
	}

	public BirthdayViewModel getSharedViewModel() {
		if (sharedViewModel == null) sharedViewModel = new BirthdayViewModel();
		return sharedViewModel;
	}

	@Override
	public Configuration getWorkManagerConfiguration() {
		return new Configuration.Builder().build();
	}
}
