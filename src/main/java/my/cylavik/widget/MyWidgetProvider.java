/*
 * Builds the contents of a home-screen widget that lists upcoming dated entries read through
 * DBAdapter, sorted with BirthdayComparator, and shows the first one, two or three of them
 * depending on the theme saved for that widget. All drawing goes through the static buildUpdate,
 * which both the system update path (onUpdate) and the static updateWidget helper hand to
 * AppWidgetManager. Per-widget settings live in the "widget_pref" store under keys that end in the
 * widget ID. They are written elsewhere, read by buildUpdate and removed by onDeleted, so the key
 * spellings in those two methods must stay identical. App-wide filters come from the default
 * preference store, and a tap on the widget opens BirthdayActivity.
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
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import my.cylavik.BirthdayActivity;
import my.cylavik.BirthdayBean;
import my.cylavik.DBAdapter;
import my.cylavik.R;
import my.cylavik.util.BirthdayComparator;
import my.cylavik.util.PermissionUtils;

/**
 * Widget provider whose system callbacks arrive through onReceive; the per-widget rendering logic
 * is entirely static so it can also be called without a provider instance.
 */
public class MyWidgetProvider extends AppWidgetProvider {

    final static String LOG_TAG = "myLogs";
    /**
     * Action string that onReceive compares against before starting BirthdayActivity with its
     * parent stack.
     */
    final static private String ACTION_ON_CLICK = "ACTION_ON_CLICK";
    /**
     * Theme of the widget most recently built, set at the start of each buildUpdate call from
     * "widget_theme_<id>" and shared by all widgets because it is static. 2 and 3 pick
     * widget_layout2 and widget_layout3, and anything else falls back to widget_layout. A stored
     * value other than 1, 2 or 3 gets the default layout and styling but matches none of the
     * data-filling branches.
     */
    static int Category;

    /**
     * Redraws a single widget on demand, outside the system's periodic update, by building fresh
     * views with buildUpdate and pushing them for that ID.
     */
    static void updateWidget(Context context, AppWidgetManager appWidgetManager, SharedPreferences sp, int widgetID) {
        Log.d(LOG_TAG, "updateWidget " + widgetID);

        appWidgetManager.updateAppWidget(widgetID, buildUpdate(context, widgetID));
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
        SharedPreferences sp = context.getSharedPreferences("widget_pref", Context.MODE_PRIVATE);

        // Перебираем все виджеты, которые необходимо обновить
        for (int widgetID : appWidgetIds) {
            // Each ID is built separately because theme, colour, text size, background and filters
            // are all read per widget ID inside buildUpdate.
            appWidgetManager.updateAppWidget(widgetID, buildUpdate(context, widgetID));
        }
    }

    /**
     * Returns a new RemoteViews for one widget. It picks the layout by theme, applies text size,
     * colour and background, loads and sorts the entries, fills one to three rows, and attaches
     * the tap action. The database is opened and closed within the call.
     */
    public static RemoteViews buildUpdate(Context context, int widgetID) {

        // Two stores are used: the default one holds the app-wide "filterNoRem" and "realAge"
        // switches, and "widget_pref" holds keys suffixed with the widget ID.
        SharedPreferences SharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences sp = context.getSharedPreferences("widget_pref", Context.MODE_PRIVATE);
        // Folder of photos stored by the app; an entry's app_img value is a file name appended to
        // this path, and the value "0" means no stored photo.
        String appPhotoPath = context.getExternalFilesDir(null).getAbsolutePath()+"/myBirthdays/appPhotos/";
        RemoteViews widgetView=null;
        Bitmap photo = null;
        // Widgets with no saved theme default to 1, the single-entry layout.
        Category = sp.getInt("widget_theme_" + widgetID, 1);

        if (Category==2) {
            widgetView = new RemoteViews(context.getPackageName(), R.layout.widget_layout2);
        } else if (Category == 3) {
            widgetView = new RemoteViews(context.getPackageName(), R.layout.widget_layout3);
        } else {
            widgetView = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
        }

        // Defaults apply when the configuration screen saved nothing for this ID: a fixed dark
        // colour and a base text size of 20.
        int color = sp.getInt("widget_color_" + widgetID, Color.parseColor("#0101A1"));
        float textSize = sp.getFloat("widget_textsize_"+widgetID, 20);
        // These two keys have no underscore before the ID, so widget 7 reads
        // "widget_holiday_show7"; onDeleted removes the same spelling.
        boolean holidayShow = sp.getBoolean("widget_holiday_show" + widgetID,false);
        boolean memoryDayShow = sp.getBoolean("widget_memoryday_show" + widgetID,false);

        // Theme 3 ignores the saved size and always uses 16, so its names are 16 and its other
        // texts 14.
        if (Category==3) textSize = 16;
        // Sizes are derived from the base: with 20, the multi-row themes show names at 20 and day
        // text and age at 18, while the single layout shows the name at 20, day text at 16 and age
        // at 24.
        if (Category==2 || Category==3) {
            widgetView.setFloat(R.id.txtName1, "setTextSize", textSize);
            widgetView.setFloat(R.id.txtBirthdayText1, "setTextSize", textSize-2);
            widgetView.setFloat(R.id.age1, "setTextSize", textSize-2);
            widgetView.setTextColor(R.id.txtName1, color);
            widgetView.setTextColor(R.id.txtBirthdayText1, color);
            widgetView.setTextColor(R.id.age1, color);

            widgetView.setFloat(R.id.txtName2, "setTextSize", textSize);
            widgetView.setFloat(R.id.txtBirthdayText2, "setTextSize", textSize-2);
            widgetView.setFloat(R.id.age2, "setTextSize", textSize-2);
            widgetView.setTextColor(R.id.txtName2, color);
            widgetView.setTextColor(R.id.txtBirthdayText2, color);
            widgetView.setTextColor(R.id.age2, color);
        } else {
            widgetView.setFloat(R.id.txtName, "setTextSize", textSize);
            widgetView.setFloat(R.id.txtBirthdayText, "setTextSize", textSize -4);
            widgetView.setFloat(R.id.age, "setTextSize", textSize+4);
            widgetView.setTextColor(R.id.txtName, color);
            widgetView.setTextColor(R.id.txtBirthdayText, color);
            widgetView.setTextColor(R.id.age, color);
        }
        // Only widget_layout3 has a third row, so these IDs are styled only for theme 3.
        if (Category==3) {
            widgetView.setFloat(R.id.txtName3, "setTextSize", textSize);
            widgetView.setFloat(R.id.txtBirthdayText3, "setTextSize", textSize-2);
            widgetView.setFloat(R.id.age3, "setTextSize", textSize-2);
            widgetView.setTextColor(R.id.txtName3, color);
            widgetView.setTextColor(R.id.txtBirthdayText3, color);
            widgetView.setTextColor(R.id.age3, color);
        }
        // A shape flag of 0 treats the stored "widget_shape_<id>" value as a drawable resource ID,
        // and any other flag treats it as a colour int; with nothing saved, the appwidget_bg
        // drawable is used.
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ECLAIR_MR1) {
            int flag = sp.getInt("widget_shape_flag"+ widgetID, 0);
            int shape = sp.getInt("widget_shape_"+ widgetID, R.drawable.appwidget_bg);
            if (flag==0) widgetView.setInt(R.id.layout, "setBackgroundResource", shape);
                else  widgetView.setInt(R.id.layout, "setBackgroundColor", shape);
        }


        // Opened here and closed only after both cursors are read and closed, so the connection
        // stays open for the whole load.
        DBAdapter mDbHelper = DBAdapter.getInstance(context);
        mDbHelper.open();
        Cursor cursor;
        ArrayList<BirthdayBean> birthdays = new ArrayList<BirthdayBean>();

        // Both conditions are passed to the query as 0 or 1 ints; noContactsPermission becomes 1
        // when READ_CONTACTS is not granted.
        int filterNoRem = SharedPref.getBoolean("filterNoRem", false) ? 1 : 0;
        int noContactsPermission = !PermissionUtils.hasPermission(context, Manifest.permission.READ_CONTACTS) ? 1 : 0;
        // With memory days enabled the query gets 0 as its first argument, otherwise 1; the
        // filtering this selects happens inside getAllEntriesForView.
        if (memoryDayShow) {
            cursor = mDbHelper.getAllEntriesForView(0, filterNoRem, noContactsPermission);
        } else {
            cursor = mDbHelper.getAllEntriesForView(1, filterNoRem, noContactsPermission);
        }

        // Each row is turned into a bean only when its reminder value makes isReminder() positive;
        // all other rows are skipped and never shown.
        while (cursor.moveToNext()) {
            BirthdayBean birthday = new BirthdayBean();

            int reminderInd = cursor.getColumnIndex("reminder");
            int reminder = cursor.getInt(reminderInd);
            birthday.setReminder(reminder);
            if (birthday.isReminder() > 0) {
                int rowIdIndex = cursor.getColumnIndex("_id");
                long rowId = cursor.getLong(rowIdIndex);
                birthday.setRowId(rowId);
                int nameIndex = cursor.getColumnIndex("name");
                String name = cursor.getString(nameIndex);
                birthday.setName(name);
                int contactIdIndex = cursor.getColumnIndex("contact_id");
                long contactId = cursor.getLong(contactIdIndex);
                birthday.setContactId(contactId);
                int appIdIndex = cursor.getColumnIndex("app_id");
                long appId = cursor.getLong(appIdIndex);
                birthday.setAppId(appId);
                int appImgIndex = cursor.getColumnIndex("app_img");
                String appImg = cursor.getString(appImgIndex);
                birthday.setAppImg(appImg);
                int bdayIndex = cursor.getColumnIndex("bday");
                String bday = cursor.getString(bdayIndex);
                birthday.setBirthday(bday);
                int eventTypeIndex = cursor.getColumnIndex("event_type");
                int eventType = cursor.getInt(eventTypeIndex);
                birthday.setEventType(eventType);
                int eventLabelIndex = cursor.getColumnIndex("event_label");
                String eventName = cursor.getString(eventLabelIndex);
                birthday.setEventLabel(eventName);

                birthdays.add(birthday);
            }
        }
        // Holiday rows are appended after the regular entries, and the first cursor is closed
        // before the variable is reused so it is not left open.
        if (holidayShow) {
            cursor.close();
            cursor = mDbHelper.getAllHolidaysForView();

            while (cursor.moveToNext()) {
                BirthdayBean birthday = new BirthdayBean();
                int rowIdIndex = cursor.getColumnIndex("_id");
                long rowId = cursor.getLong(rowIdIndex);
                birthday.setRowId(rowId);
                int nameIndex = cursor.getColumnIndex("name");
                String name = cursor.getString(nameIndex);
                birthday.setName(name);
                // Holidays get fixed contact and app IDs of 0, no app photo ("0") and event type
                // 4, which the photo logic below treats as the firework icon.
                birthday.setContactId(0);
                birthday.setAppId(0);
                birthday.setAppImg("0");
                int bdayIndex = cursor.getColumnIndex("bday");
                String bday = cursor.getString(bdayIndex);
                birthday.setBirthday(bday);
                int reminderInd = cursor.getColumnIndex("reminder");
                int reminder = cursor.getInt(reminderInd);
                birthday.setReminder(reminder);
                birthday.setEventType(4);
                int eventLabelIndex = cursor.getColumnIndex("event_label");
                String eventName = cursor.getString(eventLabelIndex);
                birthday.setEventLabel(eventName);
                birthdays.add(birthday);
            }
        }

        // Closes whichever cursor is current: the entries cursor when holidays are off, or the
        // holiday cursor otherwise.
        cursor.close();
        // The array is sized exactly to the list, so toArray fills this same array and the sort
        // reorders arrayBirthdays in place; the list keeps its query order.
        BirthdayBean[] arrayBirthdays = new BirthdayBean[birthdays.size()];
        Arrays.sort(birthdays.toArray(arrayBirthdays), new BirthdayComparator());

        mDbHelper.close();

        // Theme 1 shows only the first entry after sorting.
        if (Category==1) {
            if (arrayBirthdays.length == 0) {
                // With no entries only the name text changes; photo, date and the other views keep
                // whatever the layout defines.
                widgetView.setTextViewText(R.id.txtName, context.getResources().getString(R.string.no_data));
            } else {
                BirthdayBean birthday = arrayBirthdays[0];
                // The row and contact IDs are written as text into views of the layout, one value
                // per view.
                widgetView.setTextViewText(R.id.rowId, String.valueOf(birthday.getRowId()));
                widgetView.setTextViewText(R.id.contactId, String.valueOf(birthday.getContactId()));

                // Photo choice runs in order: contact photo (never for holidays), firework icon
                // for holidays, the app's stored file if it exists and decodes, then profile_bd
                // for event types 1 and 3 or profile for the rest.
                photo = loadContactPhoto(context.getContentResolver(), birthday.getContactId());
                if (photo != null & birthday.getEventType() != 4) {          // фото из телефонной книги
                    widgetView.setImageViewBitmap(R.id.photo_id, photo);
                } else {                                            // фото из приложения
                    if (birthday.getEventType() == 4) {
                        widgetView.setImageViewResource(R.id.photo_id, R.drawable.firework);
                    } else {
                        if (!(birthday.getAppImg().equals("0"))) {
                            File f = new File(appPhotoPath + birthday.getAppImg());
                            if (f.exists()) {
                                photo = BitmapFactory.decodeFile(appPhotoPath + birthday.getAppImg());
                            } else photo = null;
                        }
                        if (photo != null) {
                            widgetView.setImageViewBitmap(R.id.photo_id, photo);
                        } else {
                            if (birthday.getEventType() == 1 || birthday.getEventType() == 3)
                                widgetView.setImageViewResource(R.id.photo_id, R.drawable.profile_bd);
                            else widgetView.setImageViewResource(R.id.photo_id, R.drawable.profile);
                        }
                    }
                }
                widgetView.setTextViewText(R.id.txtName, birthday.getName());
                widgetView.setTextViewText(R.id.txtBirthday, birthday.getBirthday());
                // Age is blanked for event type 0 or a zero age. With "realAge" on and the event
                // not today, one is subtracted: getAge 30 with 5 days left shows 29, and on the
                // day shows 30.
                if (birthday.getEventType() == 0 || birthday.getAge() == 0)
                    widgetView.setTextViewText(R.id.age, " ");
                else {
                    if (birthday.getDaysRemaining() != 0 & SharedPref.getBoolean("realAge", false))
                        widgetView.setTextViewText(R.id.age, String.valueOf(birthday.getAge() - 1));
                    else widgetView.setTextViewText(R.id.age, String.valueOf(birthday.getAge()));
                }
                // The device's short date pattern is reused for display, and the cast assumes
                // DateFormat.getDateFormat returns a SimpleDateFormat.
                java.text.DateFormat formatDate = DateFormat.getDateFormat(context);
                SimpleDateFormat result = (SimpleDateFormat) formatDate;
                String formatPattern = result.toLocalizedPattern();
                // Stored dates are "yyyy-MM-dd", and a year of "0000" marks a date without a year,
                // e.g. "0000-05-17" splits into "0000", "05", "17".
                String[] dateArray = birthday.getBirthday().split("-");
                java.text.DateFormat formatForView;
                java.text.DateFormat formatCurrent;
                String viewDate;
                // дата без года
                if (dateArray[0].equals("0000")) {
                    formatCurrent = new SimpleDateFormat("MM-dd", Locale.US);
                    // For yearless dates every 'y' is stripped from the pattern, so "dd.MM.yyyy"
                    // becomes "dd.MM." and only day and month are parsed and shown.
                    formatPattern = formatPattern.replace("y", "");
                    formatForView = new SimpleDateFormat(formatPattern, Locale.getDefault());
                }
                // дата с годом
                else {
                    formatCurrent = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                    formatForView = new SimpleDateFormat(formatPattern, Locale.getDefault());
                }
                try {
                    if (dateArray[0].equals("0000")) viewDate = formatForView.format(formatCurrent.parse(dateArray[1] + "-" + dateArray[2]));
                    else viewDate = formatForView.format(formatCurrent.parse(birthday.getBirthday()));
                } catch (ParseException e) {
                    e.printStackTrace();
                    viewDate = null;
                }
                // Event type 0 appends its stored label, and type 1 appends a fixed anniversary
                // word; other types show the date alone.
                if (birthday.getEventType() == 0) viewDate = viewDate + " - " + birthday.getEventLabel() ;
                if (birthday.getEventType() == 1) viewDate = viewDate + " - " + "Юбилей";
                widgetView.setTextViewText(R.id.evType, viewDate);
                // 0 and 1 map to the today and tomorrow strings, 999 to inv_bd, and any other
                // count goes through the plural resource, e.g. 5 picks the plurals_days form for 5
                // and formats 5 into it.
                int daysRemaining = birthday.getDaysRemaining();
                String daysRemText;
                if (daysRemaining == 0)
                    daysRemText = "" + context.getResources().getString(R.string.today);
                else if (daysRemaining == 1) daysRemText = "" + context.getResources().getString(R.string.tomorrow);
                    else if (daysRemaining == 999) daysRemText = context.getResources().getString(R.string.inv_bd);
                        else daysRemText = "" + String.format(context.getResources().getQuantityString(R.plurals.plurals_days, daysRemaining), daysRemaining);
                widgetView.setTextViewText(R.id.txtBirthdayText, daysRemText);
                // Regular entries reach here only with a positive reminder value, while holiday
                // rows carry their stored reminder, so the icon can be hidden only for holidays.
                if (birthday.isReminder() > 0)
                    widgetView.setViewVisibility(R.id.syncIcon, View.VISIBLE);
                else widgetView.setViewVisibility(R.id.syncIcon, View.INVISIBLE);
            }
        }
        else if (Category==2 || Category==3) {
            // txtName1
            if (arrayBirthdays.length == 0) {
                // Themes 2 and 3 fill the first two rows; only theme 2 sets photos, so theme 3
                // rows stay text-only.
                widgetView.setTextViewText(R.id.txtName1, context.getResources().getString(R.string.no_data));
            } else {
                BirthdayBean birthday = arrayBirthdays[0];
                // Unlike theme 1, only the row ID is written, with no contact ID view for these
                // rows.
                widgetView.setTextViewText(R.id.rowId1, String.valueOf(birthday.getRowId()));
                if (Category==2) {
                    photo = loadContactPhoto(context.getContentResolver(), birthday.getContactId());
                    if (photo != null & birthday.getEventType() != 4) {          // фото из телефонной книги
                        widgetView.setImageViewBitmap(R.id.photo_id1, photo);
                    } else {                                            // фото из приложения
                        if (birthday.getEventType() == 4) {
                            widgetView.setImageViewResource(R.id.photo_id1, R.drawable.firework);
                        } else {
                            if (!(birthday.getAppImg().equals("0"))) {
                                File f = new File(appPhotoPath + birthday.getAppImg());
                                if (f.exists()) {
                                    photo = BitmapFactory.decodeFile(appPhotoPath + birthday.getAppImg());
                                } else photo = null;
                            }
                            if (photo != null) {
                                widgetView.setImageViewBitmap(R.id.photo_id1, photo);
                            } else {
                                if (birthday.getEventType() == 1 || birthday.getEventType() == 3)
                                    widgetView.setImageViewResource(R.id.photo_id1, R.drawable.profile_bd);
                                else widgetView.setImageViewResource(R.id.photo_id1, R.drawable.profile);
                            }
                        }
                    }
                }
                    // Name and raw stored date are set for both themes; the photo block above runs
                    // only for theme 2.
                    widgetView.setTextViewText(R.id.txtName1, birthday.getName());
                    widgetView.setTextViewText(R.id.txtBirthday1, birthday.getBirthday());

                if (birthday.getEventType() == 0 || birthday.getAge() == 0) widgetView.setTextViewText(R.id.age1, " ");
                else {
                    if (birthday.getDaysRemaining() != 0 & SharedPref.getBoolean("realAge", false))
                        widgetView.setTextViewText(R.id.age1, String.valueOf(birthday.getAge() - 1));
                    else widgetView.setTextViewText(R.id.age1, String.valueOf(birthday.getAge()));
                }
                int daysRemaining = birthday.getDaysRemaining();
                String daysRemText;
                if (daysRemaining == 0)
                    daysRemText = "" + context.getResources().getString(R.string.today);
                else if (daysRemaining == 1) daysRemText = "" + context.getResources().getString(R.string.tomorrow);
                    else if (daysRemaining == 999) daysRemText = context.getResources().getString(R.string.inv_bd);
                        else daysRemText = "" + String.format(context.getResources().getQuantityString(R.plurals.plurals_days, daysRemaining), daysRemaining);
                widgetView.setTextViewText(R.id.txtBirthdayText1, daysRemText);
            }

                // txtName2
            if (arrayBirthdays.length < 2) {
                // With fewer than two entries the second row shows no_data while the first row
                // still shows the single entry.
                widgetView.setTextViewText(R.id.txtName2, context.getResources().getString(R.string.no_data));
            } else {
                BirthdayBean birthday = arrayBirthdays[1];
                widgetView.setTextViewText(R.id.rowId2, String.valueOf(birthday.getRowId()));
                if (Category==2) {
                    // Second-row photo for theme 2; the contact photo is used whenever one is
                    // found, then the same fallbacks as the first row apply.
                    photo = loadContactPhoto(context.getContentResolver(), birthday.getContactId());
                    if (photo != null) {          // фото из телефонной книги
                        widgetView.setImageViewBitmap(R.id.photo_id2, photo);
                    } else {                                            // фото из приложения
                        if (birthday.getEventType() == 4) {
                            widgetView.setImageViewResource(R.id.photo_id2, R.drawable.firework);
                        } else {
                            if (!(birthday.getAppImg().equals("0"))) {
                                File f = new File(appPhotoPath + birthday.getAppImg());
                                if (f.exists()) {
                                    photo = BitmapFactory.decodeFile(appPhotoPath + birthday.getAppImg());
                                } else photo = null;
                            }
                            if (photo != null) {
                                widgetView.setImageViewBitmap(R.id.photo_id2, photo);
                            } else {
                                if (birthday.getEventType() == 1 || birthday.getEventType() == 3)
                                    widgetView.setImageViewResource(R.id.photo_id2, R.drawable.profile_bd);
                                else widgetView.setImageViewResource(R.id.photo_id2, R.drawable.profile);
                            }
                        }
                    }
                }
                    widgetView.setTextViewText(R.id.txtName2, birthday.getName());
                    widgetView.setTextViewText(R.id.txtBirthday2, birthday.getBirthday());

                // Same age rule as the first row: blank for type 0 or zero age, one less before
                // the day when "realAge" is on.
                if (birthday.getEventType() == 0 | birthday.getAge() == 0)
                    widgetView.setTextViewText(R.id.age2, " ");
                else {
                    if (birthday.getDaysRemaining() != 0 & SharedPref.getBoolean("realAge", false))
                        widgetView.setTextViewText(R.id.age2, String.valueOf(birthday.getAge() - 1));
                    else widgetView.setTextViewText(R.id.age2, String.valueOf(birthday.getAge()));
                }
                // Same day-text mapping as the other rows: today, tomorrow, the 999 case, or a
                // plural count.
                int daysRemaining = birthday.getDaysRemaining();
                String daysRemText;
                if (daysRemaining == 0)
                    daysRemText = "" + context.getResources().getString(R.string.today);
                else if (daysRemaining == 1) daysRemText = "" + context.getResources().getString(R.string.tomorrow);
                else if (daysRemaining == 999) daysRemText = context.getResources().getString(R.string.inv_bd);
                else daysRemText = "" + String.format(context.getResources().getQuantityString(R.plurals.plurals_days, daysRemaining), daysRemaining);
                widgetView.setTextViewText(R.id.txtBirthdayText2, daysRemText);
            }
        }
            // txtName3
        if (Category==3) {
            // Third row for theme 3 only, text without a photo; fewer than three entries shows
            // no_data here.
            if (arrayBirthdays.length < 3) {
                widgetView.setTextViewText(R.id.txtName3, context.getResources().getString(R.string.no_data));
            } else {
                BirthdayBean birthday = arrayBirthdays[2];
                widgetView.setTextViewText(R.id.rowId3, String.valueOf(birthday.getRowId()));
                widgetView.setTextViewText(R.id.txtName3, birthday.getName());
                widgetView.setTextViewText(R.id.txtBirthday3, birthday.getBirthday());

                if (birthday.getEventType() == 0 | birthday.getAge() == 0)
                    widgetView.setTextViewText(R.id.age3, " ");
                else {
                    if (birthday.getDaysRemaining() != 0 & SharedPref.getBoolean("realAge", false))
                        widgetView.setTextViewText(R.id.age3, String.valueOf(birthday.getAge() - 1));
                    else widgetView.setTextViewText(R.id.age3, String.valueOf(birthday.getAge()));
                }
                int daysRemaining = birthday.getDaysRemaining();
                String daysRemText;
                if (daysRemaining == 0)
                    daysRemText = "" + context.getResources().getString(R.string.today);
                else if (daysRemaining == 1) daysRemText = "" + context.getResources().getString(R.string.tomorrow);
                else if (daysRemaining == 999) daysRemText = context.getResources().getString(R.string.inv_bd);
                else daysRemText = "" + String.format(context.getResources().getQuantityString(R.plurals.plurals_days, daysRemaining), daysRemaining);
                widgetView.setTextViewText(R.id.txtBirthdayText3, daysRemText);

            }
        }
        // The activity receives the widget ID as an extra. Using the widget ID as request code
        // gives each widget its own PendingIntent, and FLAG_UPDATE_CURRENT refreshes the extra;
        // with one shared code every widget would reuse the same intent and its extra.
        Intent configIntent = new Intent(context, BirthdayActivity.class);
        configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);
        PendingIntent pIntent = PendingIntent.getActivity(context, widgetID, configIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        widgetView.setOnClickPendingIntent(R.id.layout, pIntent);
        return widgetView;
    }

    /**
     * The superclass call first dispatches standard widget broadcasts to onUpdate, onDeleted and
     * the other callbacks; only then is the custom action checked.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);

        // Broadcasts without an action are ignored, which also avoids calling equals on null.
        if (intent.getAction()!=null) {
            if (intent.getAction().equals(ACTION_ON_CLICK)) {
                Intent activityIntent = new Intent(context, BirthdayActivity.class);
                activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // On platforms below JELLY_BEAN nothing is started for this action; from there on
                // the activity opens with its parent stack so back navigation follows the app
                // hierarchy.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    TaskStackBuilder.create(context)
                            .addNextIntentWithParentStack(activityIntent)
                            .startActivities();
                }
            }
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        Log.d(LOG_TAG, "onDeleted " + Arrays.toString(appWidgetIds));

        // Удаляем Preferences
        SharedPreferences.Editor editor = context.getSharedPreferences("widget_pref", Context.MODE_PRIVATE).edit();
        // Removes every per-widget key buildUpdate reads, with identical spellings, so a later
        // widget reusing an ID starts from defaults.
        for (int widgetID : appWidgetIds) {
            editor.remove("widget_color_" + widgetID);
            editor.remove("widget_shape_" + widgetID);
            editor.remove("widget_theme_" + widgetID);
            editor.remove("widget_shape_flag" + widgetID);
            editor.remove("widget_textsize_"+ widgetID);
            editor.remove("widget_holiday_show" + widgetID);
            editor.remove("widget_memoryday_show" + widgetID);
        }
        // commit writes synchronously, so the keys are gone before the callback returns.
        editor.commit();

    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
    }

    /**
     * Returns the contact's photo, or null when there is none, when READ_CONTACTS is denied, which
     * surfaces as SecurityException, or when the photo stream fails. The stream is closed after
     * decoding.
     */
    public static Bitmap loadContactPhoto(ContentResolver cr, long  id) {

        try {
            // The contact ID is appended to the contacts content URI; holiday entries pass 0 here.
            Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
            InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(cr, uri);
            if (input == null) {
                return null;
            }
            try {
                // decodeStream returns null when the data cannot be decoded, which callers treat
                // the same as no photo.
                return BitmapFactory.decodeStream(input);
            } finally {
                input.close();
            }
        } catch (SecurityException | IOException e) {
            e.printStackTrace();
        }
        return null;

    }

}
