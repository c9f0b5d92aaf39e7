package my.cylavik.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import my.cylavik.service.BirthdayBroadcastReceiver;

/**
 * Manages migration from alarm/receiver-based reminders to WorkManager
 */
public class MigrationHelper {
    private static final String TAG = "MigrationManager";
    private static final String PREF_MIGRATION_COMPLETED = "worker_migration";

    /**
     * Performs migration from old system to WorkManager if not already completed
     */
    public static void migrateToWorkManagerIfNeeded(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // Runs at most once per install. The flag is written only after the old reminders are
        // stopped, so if stopping throws, the next call tries again.
        if (!prefs.getBoolean(PREF_MIGRATION_COMPLETED, false)) {
            Log.d(TAG, "Performing migration from alarms to Worker");

            // Stop the old alarm-based reminders
            BirthdayBroadcastReceiver.stop(context);

            // Mark migration as completed
            prefs.edit().putBoolean(PREF_MIGRATION_COMPLETED, true).apply();

            Log.d(TAG, "Migration completed successfully");
        }
    }
}
