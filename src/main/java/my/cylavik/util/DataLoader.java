package my.cylavik.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import my.cylavik.BirthdayBean;
import my.cylavik.BirthdayViewModel;
import my.cylavik.DBAdapter;

public class DataLoader {

    public interface DataLoadListener {
        void onDataLoaded();
    }

    /**
     * Loads all birthdays and holidays on a background thread, sorts them by
     * month and day and hands them to the ViewModel on the UI thread.
     */
    public static void loadAllData(Context context, BirthdayViewModel model, DataLoadListener listener) {

        // Runs off the UI thread so the database queries below never block it.
        // The executor is shut down once the load is queued, so its thread ends after the load.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {

            // Read preferences
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // Passed to the birthday query as 1 when set, 0 otherwise; defaults to 0.
            boolean filterNoRem = prefs.getBoolean("filterNoRem", false);

            // Check permissions at start
            boolean hasContactsPermission = PermissionUtils.hasPermission(context, Manifest.permission.READ_CONTACTS);
            // Passed to the query as 1 whenever READ_CONTACTS is not granted, checked once per
            // load.
            boolean hideContacts = !hasContactsPermission;

            // Don't keep DBAdapter as class field - local variable only
            DBAdapter dbAdapter = DBAdapter.getInstance(context);
            // Opened once for both queries and closed only after both cursors are read.
            dbAdapter.open();

            ArrayList<BirthdayBean> allBirthdays = new ArrayList<>();

            // Load all birthdays
            Cursor cursor = dbAdapter.getAllEntriesForView(0, filterNoRem ? 1 : 0, hideContacts ? 1 : 0);
            while (cursor.moveToNext()) {
                BirthdayBean bean = new BirthdayBean();

                // Map all fields directly - no intermediate objects
                bean.setRowId(cursor.getLong(cursor.getColumnIndex("_id")));
                bean.setName(cursor.getString(cursor.getColumnIndex("name")));
                bean.setContactId(cursor.getLong(cursor.getColumnIndex("contact_id")));
                bean.setAppId(cursor.getLong(cursor.getColumnIndex("app_id")));
                bean.setAppImg(cursor.getString(cursor.getColumnIndex("app_img")));
                bean.setBirthday(cursor.getString(cursor.getColumnIndex("bday")));
                bean.setReminder(cursor.getInt(cursor.getColumnIndex("reminder")));
                bean.setEventType(cursor.getInt(cursor.getColumnIndex("event_type")));
                bean.setEventLabel(cursor.getString(cursor.getColumnIndex("event_label")));

                // Parse date
                bean.parseDate();

                allBirthdays.add(bean);
            }
            cursor.close();

            // Load holidays through same pattern
            cursor = dbAdapter.getAllHolidaysForView();
            while (cursor.moveToNext()) {
                BirthdayBean bean = new BirthdayBean();

                // Holiday rows set no contact id, app id or app image, so those fields keep the
                // bean defaults.
                bean.setRowId(cursor.getLong(cursor.getColumnIndex("_id")));
                bean.setName(cursor.getString(cursor.getColumnIndex("name")));
                bean.setBirthday(cursor.getString(cursor.getColumnIndex("bday")));
                bean.setReminder(cursor.getInt(cursor.getColumnIndex("reminder")));
                // Holidays always get event type 4
                bean.setEventType(4);
                bean.setEventLabel(cursor.getString(cursor.getColumnIndex("event_label")));

                // Parse date
                bean.parseDate();

                allBirthdays.add(bean);
            }
            cursor.close();

            // Close database immediately
            dbAdapter.close();

            // Sort with stable comparator
            Collections.sort(allBirthdays, (a, b) -> {
                // Orders by month, then day, ignoring the year, so the list runs in calendar
                // order. Collections.sort is stable, so on equal dates birthdays stay ahead of
                // holidays: a March 5 birthday and a March 5 holiday keep that order.
                int monthDiff = Integer.compare(a.getMonthCache(), b.getMonthCache());
                return monthDiff != 0 ? monthDiff : Integer.compare(a.getDayCache(), b.getDayCache());
            });

            // Switch to UI thread and update data
            ((Activity) context).runOnUiThread(() -> {
                // The list is handed over only on the UI thread, and the listener is optional.
                model.setMainDataList2(allBirthdays);

                if (listener != null) {
                    listener.onDataLoaded();
                }
            });
        });
        executor.shutdown();
    }
}
