package my.cylavik;

import android.app.Application;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.PreferenceManager;

/** The application: holds the one BirthdayViewModel that the calendar screens share. */
public class MyBirthday extends Application {

	private BirthdayViewModel sharedViewModel;

	@Override
	public void onCreate() {
		super.onCreate();
		// The dark_theme setting picks the night or day variant of the DayNight theme
		AppCompatDelegate.setDefaultNightMode(PreferenceManager.getDefaultSharedPreferences(this)
				.getBoolean("dark_theme", false) ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);
	}

	public BirthdayViewModel getSharedViewModel() {
		if (sharedViewModel == null) sharedViewModel = new BirthdayViewModel();
		return sharedViewModel;
	}
}
