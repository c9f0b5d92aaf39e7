/*
 * Shows the app's settings screen. The activity only hosts SettingsFragment, which builds the
 * preferences from XML and handles two of them itself: the reminder time is chosen in a time
 * dialog and the ringtone in the system picker, and both write their result into the default
 * SharedPreferences. While the fragment is resumed, each such write reaches
 * onSharedPreferenceChanged, which applies the theme, starts, stops or restarts
 * BirthdayBroadcastReceiver, and rewrites the summaries.
 */
package my.cylavik;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.view.MenuItem;
import android.widget.TimePicker;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import java.sql.Time;
import java.util.Calendar;
import java.util.Locale;

import my.cylavik.database.Preferences;
import my.cylavik.service.BirthdayBroadcastReceiver;
import my.cylavik.util.LocaleHelper;

/**
 * The settings. Each preference is stored under the key that its readers read from the default
 * SharedPreferences; the backup, restore, import and ad-free entries open their activities.
 */
public class PreferenceWindow extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        // The locale wrapper must be in place before the base context attaches, so that the
        // strings of this screen resolve in the chosen language.
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.pref_settings);

        // On recreation the fragment manager restores the fragment it already holds, so replacing
        // only on first creation keeps the screen from getting a second, fresh fragment.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment()).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow just closes the settings, returning to the screen that opened them.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public static class SettingsFragment extends PreferenceFragmentCompat
            implements SharedPreferences.OnSharedPreferenceChangeListener {

        /**
         * Request code that ties the picker's answer in onActivityResult to pickRingtone.
         */
        private static final int PICK_RINGTONE = 5;
        /**
         * Stored under "ringtone" instead of a URI to mean the system's default notification
         * sound; each reader checks for it before parsing a URI.
         */
        static final String DEFAULT_RINGTONE = "default ringtone";

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.preferences, rootKey);

            // Returning true marks the click as handled, so the preference does nothing of its
            // own.
            findPreference("updateTime").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    showTimeDialog();
                    return true;
                }
            });
            findPreference("ringtone").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    pickRingtone();
                    return true;
                }
            });
            // Summaries are set here once; after that only onSharedPreferenceChanged refreshes
            // them.
            updateSummaries();
        }

        @Override
        public void onResume() {
            super.onResume();
            // The listener is registered only while the fragment is resumed and removed again in
            // onPause.
            getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onPause() {
            getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
            super.onPause();
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            Context context = getActivity();
            // Without an activity there is nothing to update, and a null key names no single
            // setting to react to.
            if (context == null || key == null) return;
            switch (key) {
                case "dark_theme":
                    MyBirthday.applyNightMode(prefs);
                    break;
                case "activateService":
                    // Switching the service on restarts the receiver, and switching it off stops
                    // it.
                    if (Preferences.getInstance(context).getActivateService())
                        BirthdayBroadcastReceiver.restart(context);
                    else
                        BirthdayBroadcastReceiver.stop(context);
                    break;
                case "updateTime":
                    // A new time restarts the receiver only while the service setting is on;
                    // otherwise the time is just stored.
                    if (Preferences.getInstance(context).getActivateService())
                        BirthdayBroadcastReceiver.restart(context);
                    break;
            }
            // Runs after every key, including keys with no case above, so both summaries follow
            // the stored values.
            updateSummaries();
        }

        private void updateSummaries() {
            Context context = getActivity();
            SharedPreferences prefs = getPreferenceManager().getSharedPreferences();

            Time time = Preferences.getInstance(context).getUpdateTime();
            // The stored time is shown in the device's 12- or 24-hour format.
            findPreference("updateTime").setSummary(DateFormat.getTimeFormat(context).format(time));

            String sound = prefs.getString("ringtone", DEFAULT_RINGTONE);
            String title = getString(R.string.pref_ringtone_default);
            // The default marker gets the localized default label. Any other value is looked up as
            // a sound, and when no ringtone is found for it, the default label stays.
            if (!sound.equals(DEFAULT_RINGTONE)) {
                Ringtone ringtone = RingtoneManager.getRingtone(context, Uri.parse(sound));
                if (ringtone != null) title = ringtone.getTitle(context);
            }
            findPreference("ringtone").setSummary(title);
        }

        private void showTimeDialog() {
            Calendar calendar = Calendar.getInstance();
            // The dialog opens on the stored time rather than on the current time.
            calendar.setTime(Preferences.getInstance(getActivity()).getUpdateTime());
            new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                    // The time is stored as zero-padded 24-hour "HH:mm" with Locale.US, so the
                    // digits are ASCII in any language; 7:05 PM becomes "19:05". The write fires
                    // onSharedPreferenceChanged for "updateTime".
                    getPreferenceManager().getSharedPreferences().edit()
                            .putString("updateTime", String.format(Locale.US, "%02d:%02d", hourOfDay, minute))
                            .apply();
                }
            }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE),
                    DateFormat.is24HourFormat(getActivity())).show();
        }

        private void pickRingtone() {
            String sound = getPreferenceManager().getSharedPreferences().getString("ringtone", DEFAULT_RINGTONE);
            // The picker opens with the current choice checked; the default marker maps to the
            // system default notification URI.
            Uri existing = sound.equals(DEFAULT_RINGTONE) ? Settings.System.DEFAULT_NOTIFICATION_URI : Uri.parse(sound);

            Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
            // The picker offers a Default entry but no Silent one.
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, Settings.System.DEFAULT_NOTIFICATION_URI);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, existing);
            startActivityForResult(intent, PICK_RINGTONE);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            if (requestCode == PICK_RINGTONE && resultCode == Activity.RESULT_OK && data != null) {
                Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                // Both a null pick and the default URI are stored as the marker, so the setting
                // keeps following the system default; any other choice is stored as its URI
                // string.
                String sound = (uri == null || uri.equals(Settings.System.DEFAULT_NOTIFICATION_URI))
                        ? DEFAULT_RINGTONE : uri.toString();
                getPreferenceManager().getSharedPreferences().edit().putString("ringtone", sound).apply();
                return;
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
