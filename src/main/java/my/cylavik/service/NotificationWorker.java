/*
 * Posts daily reminder notifications from a WorkManager job and keeps that job rescheduled.
 * scheduleNextNotification enqueues one run under the unique name "daily_notification_check" for
 * the next occurrence of the configured time of day. doWork then posts up to three notifications
 * (birthdays, optional memory days, holidays) and calls scheduleNextNotification again, so the
 * chain continues only while each run reaches that call. startTest enqueues a separate run tagged
 * "TEST_NOTIFICATION", which doWork detects by tag and answers with a single test notification.
 * restart and stop are the outside controls, and setChanels creates the channel ids that posting
 * needs on Android O and later.
 */
package my.cylavik.service;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.sql.Time;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import my.cylavik.BirthdayActivity;
import my.cylavik.BirthdayBean;
import my.cylavik.Constants;
import my.cylavik.DBAdapter;
import my.cylavik.R;
import my.cylavik.database.Preferences;
import my.cylavik.util.BirthdayComparator;
import my.cylavik.util.PermissionUtils;
import my.cylavik.util.StringUtils;

public class NotificationWorker extends Worker {
    private static final String TAG = "NotificationWorker";
    /**
     * Intent extra key for the section the opened activity should select: 0 for birthdays and the
     * test, 1 for holidays, 2 for memory days.
     */
    private static final String KEY_SELECT = "selectItem";

    public NotificationWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        Log.d(TAG, "NotificationWorker started");

        Context context = getApplicationContext();

        // Check permission first (Android 13+)
        if (Build.VERSION.SDK_INT >= 33) {
            // Returning success ends this run without a retry, but it also skips
            // scheduleNextNotification, so no next daily run is queued from here.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != 
                PackageManager.PERMISSION_GRANTED) {
                Log.w(TAG, "No notification permission, skipping notifications");
                return Result.success();
            }
        }

        try {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            // Everything is gated on "activateService", which defaults to false; when it is off
            // the run still succeeds but posts nothing and does not reschedule.
            if (sp.getBoolean("activateService", false)) {
                // Tags come from the request builders: startTest adds "TEST_NOTIFICATION" and
                // scheduleNextNotification adds "DAILY_NOTIFICATION". Any request without the test
                // tag takes the daily branch.
                if (getTags().contains("TEST_NOTIFICATION")) {
                    // Test notification
                    notifyTest(context);
                } else {
                    // Regular daily notifications
                    notifyBirthdays(context, 3);

                    if (sp.getBoolean("memory_days", false)) {
                        // memory days
                        notifyBirthdays(context, 9);
                    }

                    notifyHolidays(context);

                    // Mark alarm as set
                    SharedPreferences.Editor edit = sp.edit();
                    // Stores the wall-clock time of this run in milliseconds; apply writes it
                    // asynchronously.
                    edit.putLong("alarm_on_reboot", Calendar.getInstance().getTimeInMillis());
                    edit.apply();

                    // Schedule next daily notification
                    scheduleNextNotification(context);
                }
            }
            return Result.success();

        } catch (Exception e) {
            // Any exception from the database, the preferences or posting lands here. Failure is
            // not retried by WorkManager, and because rescheduling sits inside the try, no next
            // daily run is queued by this run.
            Log.e(TAG, "Error in NotificationWorker", e);
            return Result.failure();
        }
    }

    /**
     * Builds and posts one summary notification for the entries returned for the given view. The
     * view number selects the channel, request code, activity selection and notification id: 9
     * switches to memory days (id 2, code 12, select 2), and any other view keeps the birthday
     * values (id 0, code 10, select 0). Entries are filtered by reminder flag and days remaining,
     * then grouped by day count into one text line per count. Nothing is posted when no entry
     * qualifies.
     */
    private void notifyBirthdays(Context context, int view) {
        Preferences preferences = Preferences.getInstance(context);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Resources resources = context.getResources();
        DBAdapter mDbHelper = DBAdapter.getInstance(context);
        // The adapter is opened before the query and closed only after the results have been
        // grouped into text.
        mDbHelper.open();

        int notification_id = 0;

        // True when contacts cannot be read; the query receives it so it can select entries
        // accordingly.
        boolean noContactsPerm = PermissionUtils.hasPermission(context, android.Manifest.permission.READ_CONTACTS) ? false : true;
        String chanelID = Constants.CHANNEL_BIRTHDAY;
        int request_code = 10;
        int selectItem = 0;
        if (view == 9) {
            chanelID = Constants.CHANNEL_MEMODAYS;
            request_code = 12;
            selectItem = 2;
            notification_id = 2;
        }
        Cursor contactCursor = mDbHelper.getAllEntriesForView(view, 0, noContactsPerm);
        List<BirthdayBean> listDB = new ArrayList<>();
        while (contactCursor.moveToNext()) {
            BirthdayBean bean = new BirthdayBean();
            bean.setRowId(contactCursor.getLong(contactCursor.getColumnIndex("_id")));
            bean.setName(contactCursor.getString(contactCursor.getColumnIndex("name")));
            bean.setContactId(contactCursor.getLong(contactCursor.getColumnIndex("contact_id")));
            bean.setBirthday(contactCursor.getString(contactCursor.getColumnIndex("bday")));
            bean.setReminder(contactCursor.getInt(contactCursor.getColumnIndex("reminder")));
            listDB.add(bean);
        }
        contactCursor.close();

        BirthdayBean[] birthdays = new BirthdayBean[listDB.size()];
        // toArray fills birthdays because its length equals the list size, and only that array
        // gets sorted. The loop below reads birthdays, not listDB, to see the comparator's order.
        Arrays.sort(listDB.toArray(birthdays), new BirthdayComparator());

        // Keyed by days remaining. The TreeMap iterates keys in ascending order, so today comes
        // first, then tomorrow, then later days, and names on the same day share one line.
        TreeMap<Integer, List<String>> mapForNotify = new TreeMap<>();

        for (int curr = 0; curr < listDB.size(); curr++) {
            BirthdayBean birthdayBean = birthdays[curr];
            int daysRemaining = birthdayBean.getDaysRemaining();
            String name = birthdayBean.getName();
            // An entry qualifies only when days remaining is at most the configured lead time and
            // its reminder flag is positive.
            boolean addToShow = daysRemaining <= preferences.getDaysBeforeReminder();
            addToShow = addToShow & birthdayBean.isReminder() > 0;

            if (addToShow) {

                boolean addThis = false;
                // Mode 0 notifies on every day inside the window.
                if (preferences.getNotificationMode() == 0)
                    addThis = true;

                if (preferences.getNotificationMode() == 1) {
                    //поочередный
                    for (int min = preferences.getDaysBeforeReminder(); min >= 0; min = min - 2) {
                        if (daysRemaining == min || daysRemaining == 0) {
                            min = -1;
                            addThis = true;
                        }
                    }
                }

                // Only the first day of the window and the day itself trigger. With a lead time of
                // 7, an entry shows at 7 days and at 0.
                if (preferences.getNotificationMode() == 2) {
                    //СПЕЦ день
                    if (daysRemaining == preferences.getDaysBeforeReminder() || daysRemaining == 0)
                        addThis = true;
                }

                if (addThis) {

                    // Creates the list for a day count on first use and appends after that, so two
                    // people both 3 days away end up in one list.
                    List<String> names = mapForNotify.get(daysRemaining);
                    if (names == null) {
                        names = new ArrayList<>();
                        mapForNotify.put(daysRemaining, names);
                    }
                    names.add(name);
                }
            }
        }

        List<String> listForNotifier = new ArrayList<>();

        // Counts names, not lines: a line covering three names adds 3. This total picks the plural
        // title and sets the badge number.
        int countOfBirthdays = 0;
        for (Integer daysRemaining : mapForNotify.keySet()) {
            List<String> persons = mapForNotify.get(daysRemaining);

            String join = StringUtils.join(persons, ", ").toString();

            listForNotifier.add(getBirthdayText(resources, daysRemaining, join));
            countOfBirthdays += persons.size();
        }
        mDbHelper.close();

        // When no entry survived the filters, notify is never called, so an earlier notification
        // with the same id stays as it was.
        if (listForNotifier.size() > 0) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            String title;

            // The count is used twice, once to pick the plural form and once as the format
            // argument.
            if (view == 9)
                title = String.format(resources.getQuantityString(R.plurals.notificationTitle_memorydays, countOfBirthdays),
                        countOfBirthdays);
            else
                title = String.format(resources.getQuantityString(R.plurals.notificationTitle, countOfBirthdays),
                        countOfBirthdays);

            Intent intent = new Intent(context, BirthdayActivity.class);
            intent.putExtra(KEY_SELECT, selectItem);
            // The request code keeps the PendingIntents of the notification kinds apart. With
            // FLAG_UPDATE_CURRENT, a later post under the same code replaces the extras of the
            // earlier one. FLAG_IMMUTABLE is added from API 23 on.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, request_code,
                    intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder b = new NotificationCompat.Builder(context, chanelID);

            int defaults;
            Uri notificationSound=null;

            // Any stored "ringtone" value other than the literal default marker is parsed as a URI
            // string.
            String ring = sp.getString("ringtone", "default ringtone");
            if(ring.equals("default ringtone")) notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            else notificationSound = Uri.parse(ring);

            // Both flags give vibrate plus lights with the chosen sound. Sound only gives lights
            // with the sound. Vibration only gives vibrate and no sound. Neither gives lights and
            // no sound. DEFAULT_SOUND is never used; the sound always goes through setSound.
            if ( sp.getBoolean("notificationWithSound", false) &
                    sp.getBoolean("notificationWithVibration", false) )
            {
                defaults = Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;
            }
            else
            {
                if ( sp.getBoolean("notificationWithSound", false) )
                {
                    defaults = Notification.DEFAULT_LIGHTS;
                }
                else
                    if ( sp.getBoolean("notificationWithVibration", false) )
                    {
                        defaults = Notification.DEFAULT_VIBRATE;
                        notificationSound=null;
                    }
                    else
                    {
                        defaults = Notification.DEFAULT_LIGHTS;
                        notificationSound=null;
                    }
            }


            // The same joined text fills the content text, the big text and the subtext, so it
            // shows collapsed, expanded and in the header line.
            b.setContentText(StringUtils.join(listForNotifier, ", "));
            b.setSmallIcon(R.drawable.icon_bar);
            b.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon));
            b.setWhen(System.currentTimeMillis());
            // Auto-cancel follows "hideNotificationAfterConfirmation"; by default the notification
            // stays after a tap.
            b.setAutoCancel(sp.getBoolean("hideNotificationAfterConfirmation", false));
            b.setContentTitle(title);
            b.setStyle(new NotificationCompat.BigTextStyle().bigText(StringUtils.join(listForNotifier, ", ")));
            b.setDefaults(defaults);
            b.setSound(notificationSound);
            b.setSubText(StringUtils.join(listForNotifier, ", "));
            b.setContentIntent(pendingIntent);

            Notification notify = b.build();
            // The badge number is set only when more than one name is counted.
            if (countOfBirthdays > 1)
                notify.number = countOfBirthdays;

            // Birthdays post under id 0 and memory days under id 2, so each kind replaces its own
            // previous notification instead of stacking.
            notificationManager.notify(notification_id, notify);
        }
    }

    /**
     * Applies the same filtering, grouping and posting as notifyBirthdays to the holiday rows,
     * with fixed values: channel CHANNEL_HOLIDAY, request code 11, selection 1 and notification id
     * 1. These rows also read a "nums" column and no contact id. The database is closed right
     * after sorting, before the text is built.
     */
    private void notifyHolidays(Context context) {
        Preferences preferences = Preferences.getInstance(context);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Resources resources = context.getResources();

        DBAdapter mDbHelper = DBAdapter.getInstance(context);
        mDbHelper.open();

        Cursor contactCursor = mDbHelper.getAllHolidaysForView();
        List<BirthdayBean> listDB = new ArrayList<>();
        while (contactCursor.moveToNext()) {
            BirthdayBean bean = new BirthdayBean();
            bean.setRowId(contactCursor.getLong(contactCursor.getColumnIndex("_id")));
            bean.setName(contactCursor.getString(contactCursor.getColumnIndex("name")));
            bean.setBirthday(contactCursor.getString(contactCursor.getColumnIndex("bday")));
            bean.setReminder(contactCursor.getInt(contactCursor.getColumnIndex("reminder")));
            bean.setNums(contactCursor.getInt(contactCursor.getColumnIndex("nums")));
            listDB.add(bean);
        }
        contactCursor.close();

        BirthdayBean[] birthdays = new BirthdayBean[listDB.size()];
        // As in notifyBirthdays, only the array receives the sorted order.
        Arrays.sort(listDB.toArray(birthdays), new BirthdayComparator());

        mDbHelper.close();
        TreeMap<Integer, List<String>> mapForNotify = new TreeMap<>();

        for (int curr = 0; curr < listDB.size(); curr++) {
            BirthdayBean birthdayBean = birthdays[curr];
            int daysRemaining = birthdayBean.getDaysRemaining();
            String name = birthdayBean.getName();
            // Holidays use the same lead time and notification mode as birthdays; there is no
            // separate setting for them.
            boolean addToShow = daysRemaining <= preferences.getDaysBeforeReminder();
            addToShow = addToShow & birthdayBean.isReminder() > 0;

            if (addToShow) {

                boolean addThis = false;
                if (preferences.getNotificationMode() == 0)
                    addThis = true;

                if (preferences.getNotificationMode() == 1) {
                    //поочередный
                    for (int min = preferences.getDaysBeforeReminder(); min >= 0; min = min - 2) {
                        if (daysRemaining == min || daysRemaining == 0) {
                            min = -1;
                            addThis = true;
                        }
                    }
                }

                if (preferences.getNotificationMode() == 2) {
                    //СПЕЦ день
                    if (daysRemaining == preferences.getDaysBeforeReminder() || daysRemaining == 0)
                        addThis = true;
                }

                if (addThis) {

                    List<String> names = mapForNotify.get(daysRemaining);
                    if (names == null) {
                        names = new ArrayList<>();
                        mapForNotify.put(daysRemaining, names);
                    }
                    names.add(name);
                }
            }
        }

        List<String> listForNotifier = new ArrayList<>();

        int countOfBirthdays = 0;
        for (Integer daysRemaining : mapForNotify.keySet()) {
            List<String> persons = mapForNotify.get(daysRemaining);

            String join = StringUtils.join(persons, ", ").toString();

            listForNotifier.add(getBirthdayText(resources, daysRemaining, join));

            countOfBirthdays += persons.size();

        }

        // Id 1 keeps the holiday notification separate from the birthday (0) and memory-day (2)
        // ones.
        if (listForNotifier.size() > 0) {
            int id = 1;
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            int selectItem = 1;
            String title;

            // The count is the number of names across all day groups, not the number of lines.
            title = String.format(resources.getQuantityString(R.plurals.notificationTitle_holiday, countOfBirthdays),
                    countOfBirthdays);


            Intent intent = new Intent(context, BirthdayActivity.class);
            intent.putExtra(KEY_SELECT, selectItem);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 11,
                    intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder b = new NotificationCompat.Builder(context, Constants.CHANNEL_HOLIDAY);

            int defaults;
            Uri notificationSound=null;

            String ring = sp.getString("ringtone", "default ringtone");
            if(ring.equals("default ringtone")) notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            else notificationSound = Uri.parse(ring);

            // Same sound, vibration and lights rules as in notifyBirthdays.
            if ( sp.getBoolean("notificationWithSound", false) &
                    sp.getBoolean("notificationWithVibration", false) )
            {
                defaults = Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;
            }
            else
            {
                if ( sp.getBoolean("notificationWithSound", false) )
                {
                    defaults = Notification.DEFAULT_LIGHTS;
                }
                else
                if ( sp.getBoolean("notificationWithVibration", false) )
                {
                    defaults = Notification.DEFAULT_VIBRATE;
                    notificationSound=null;
                }
                else
                {
                    defaults = Notification.DEFAULT_LIGHTS;
                    notificationSound=null;
                }
            }

            b.setContentText(StringUtils.join(listForNotifier, ", "));
            b.setSmallIcon(R.drawable.icon_bar);
            b.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon));
            b.setWhen(System.currentTimeMillis());
            b.setAutoCancel(sp.getBoolean("hideNotificationAfterConfirmation", false));
            b.setContentTitle(title);
            b.setStyle(new NotificationCompat.BigTextStyle().bigText(StringUtils.join(listForNotifier, ", ")));
            b.setDefaults(defaults);
            b.setSound(notificationSound);
            b.setSubText(StringUtils.join(listForNotifier, ", "));
            b.setContentIntent(pendingIntent);

            Notification notify = b.build();
            if (countOfBirthdays > 1)
                notify.number = countOfBirthdays;

            notificationManager.notify(id, notify);
        }
    }

    /**
     * Turns one day group into a line. Counts 0 and 1 use the today and tomorrow strings, with the
     * joined names as the only argument. Any other count uses a string that takes the count and
     * then the names, for example 3 followed by the joined names.
     */
    private String getBirthdayText(Resources resources, Integer daysRemaining, String join) {
        switch (daysRemaining) {
            case 0:
                return String.format(resources.getString(R.string.notificationText_today), join);
            case 1:
                return String.format(resources.getString(R.string.notificationText_tomorrow), join);
            default:
                return String.format(resources.getString(R.string.notificationText_other), daysRemaining, join);
        }
    }

    /**
     * Posts a fixed test notification on the birthday channel, using the same sound, vibration and
     * auto-cancel settings as the real ones but with no body text, style or badge. It shares
     * notification id 0 and request code 10 with the birthday notification, so each replaces the
     * other.
     */
    private void notifyTest(Context context) {
        String chanelID = Constants.CHANNEL_BIRTHDAY;
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

        String testText = context.getString(R.string.help_test);

        int selectItem = 0;

        Intent intent = new Intent(context, BirthdayActivity.class);
        intent.putExtra(KEY_SELECT, selectItem);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 10,
                intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder b = new NotificationCompat.Builder(context, chanelID);

        int defaults;
        Uri notificationSound = null;

        String ring = sp.getString("ringtone", "default ringtone");
        if (ring.equals("default ringtone"))
            notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        else notificationSound = Uri.parse(ring);

        // Same rules as the daily notifications, so the test shows how the current sound and
        // vibration settings behave.
        if (sp.getBoolean("notificationWithSound", false) &
                sp.getBoolean("notificationWithVibration", false)) {
            defaults = Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;
        } else {
            if (sp.getBoolean("notificationWithSound", false)) {
                defaults = Notification.DEFAULT_LIGHTS;
            } else if (sp.getBoolean("notificationWithVibration", false)) {
                defaults = Notification.DEFAULT_VIBRATE;
                notificationSound = null;
            } else {
                defaults = Notification.DEFAULT_LIGHTS;
                notificationSound = null;
            }
        }

        b.setSmallIcon(R.drawable.icon_bar);
        b.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon));
        b.setWhen(System.currentTimeMillis());
        b.setAutoCancel(sp.getBoolean("hideNotificationAfterConfirmation", false));
        b.setContentTitle(testText);
        b.setDefaults(defaults);
        b.setSound(notificationSound);
        b.setContentIntent(pendingIntent);

        Notification notify = b.build();

        notificationManager.notify(0, notify);
    }

    /**
     * Creates the channels first, so a run started by the new schedule can post on Android O and
     * later. Then it cancels pending daily work by name and by tag before enqueuing a fresh run
     * for the next configured time.
     */
    public static void restart(Context context) {
        setChanels(context);
        stop(context);
        scheduleNextNotification(context);
    }

    /**
     * Computes the delay to the next occurrence of the configured hour and minute and enqueues one
     * run. Only the hour and minute of the stored Time are used; seconds and milliseconds are set
     * to zero. Example: a setting of 09:30 read at 10:00 targets 09:30 tomorrow, a delay of about
     * 23.5 hours; read at 08:00 it stays today, about 1.5 hours.
     */
    public static void scheduleNextNotification(Context context) {
        Preferences preferences = Preferences.getInstance(context);
        Calendar targetTime = Calendar.getInstance();
        Time settingsTime = preferences.getUpdateTime();
        Calendar settingsCalendar = Calendar.getInstance();
        settingsCalendar.setTime(settingsTime);

        // Set target time for today
        targetTime.set(Calendar.HOUR_OF_DAY, settingsCalendar.get(Calendar.HOUR_OF_DAY));
        targetTime.set(Calendar.MINUTE, settingsCalendar.get(Calendar.MINUTE));
        targetTime.set(Calendar.SECOND, 0);
        targetTime.set(Calendar.MILLISECOND, 0);

        // If target time already passed today, set for tomorrow
        if (targetTime.before(Calendar.getInstance())) {
            targetTime.add(Calendar.DAY_OF_MONTH, 1);
        }

        // Measured against a later clock reading than the before check, so a target that was just
        // reached can come out slightly negative.
        long initialDelay = targetTime.getTimeInMillis() - System.currentTimeMillis();
        
        // Ensure delay is not negative (shouldn't happen with proper logic)
        if (initialDelay < 0) {
            initialDelay = 60000; // 1 minute minimum delay as fallback
        }
        
        OneTimeWorkRequest dailyRequest = new OneTimeWorkRequest.Builder(NotificationWorker.class)
                .setInitialDelay(initialDelay, TimeUnit.MILLISECONDS)
                .addTag("DAILY_NOTIFICATION")
                .build();

        // REPLACE cancels any unfinished work under this name before enqueuing, so repeated calls
        // leave one scheduled run instead of adding more.
        WorkManager.getInstance(context).enqueueUniqueWork(
                "daily_notification_check",
                ExistingWorkPolicy.REPLACE,
                dailyRequest
        );

        Log.d(TAG, "Next notification scheduled in " + initialDelay + " ms (" + (initialDelay/1000/60) + " minutes)");
    }

    /**
     * Registers three notification channels on Android O and later; below O the method does
     * nothing. The birthday channel is named after the app, and the holiday and memory-day
     * channels after entries 1 and 2 of drawer_array, so that array needs at least three entries.
     * All three use high importance, green lights and vibration.
     */
    private static void setChanels(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Resources res = context.getResources();
            String[] channelTitles = res.getStringArray(R.array.drawer_array);

            // Create notification channel
            NotificationChannel mChannel = null;

            mChannel = new NotificationChannel(Constants.CHANNEL_BIRTHDAY, res.getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.GREEN);
            mChannel.enableVibration(true);
            notificationManager.createNotificationChannel(mChannel);

            mChannel = new NotificationChannel(Constants.CHANNEL_HOLIDAY, channelTitles[1], NotificationManager.IMPORTANCE_HIGH);
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.GREEN);
            mChannel.enableVibration(true);
            notificationManager.createNotificationChannel(mChannel);

            mChannel = new NotificationChannel(Constants.CHANNEL_MEMODAYS, channelTitles[2], NotificationManager.IMPORTANCE_HIGH);
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.GREEN);
            mChannel.enableVibration(true);
            notificationManager.createNotificationChannel(mChannel);

        }
    }

    /**
     * Enqueues a single run after the given delay; doWork sees the TEST_NOTIFICATION tag and posts
     * the test notification, but only while "activateService" is on. A plain enqueue is not
     * unique, so several tests can be pending at once. stop does not cancel them, because they
     * carry neither the unique name nor the daily tag.
     */
    public static void startTest(Context context, long requestedDelayMillis) {
        setChanels(context);

        OneTimeWorkRequest testRequest = new OneTimeWorkRequest.Builder(NotificationWorker.class)
                .setInitialDelay(requestedDelayMillis, TimeUnit.MILLISECONDS)
                .addTag("TEST_NOTIFICATION")
                .build();

        WorkManager.getInstance(context).enqueue(testRequest);
    }

    /**
     * Cancels by unique name and by the daily tag, which covers daily requests enqueued either
     * way; test requests are left alone.
     */
    public static void stop(Context context) {
        WorkManager.getInstance(context).cancelUniqueWork("daily_notification_check");
        WorkManager.getInstance(context).cancelAllWorkByTag("DAILY_NOTIFICATION");
    }
}
