/*
 * Month and year calendar screen: onCreate loads every entry and holiday from DBAdapter into one
 * list sorted by month and day, shares it through the application's view model and hands it to a
 * ViewPager2. A switch swaps the pager between CalendarPagerAdapter for months and
 * YearPagerAdapter for years, and each swap jumps back to the current period. A page callback
 * keeps the header text in step, reading the switch to know which adapter's position mapping
 * applies.
 */
package my.cylavik.calendar;

import android.Manifest;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;

import my.cylavik.BirthdayBean;
import my.cylavik.DBAdapter;
import my.cylavik.MyBirthday;
import my.cylavik.R;
import my.cylavik.util.DateUtility;
import my.cylavik.util.PermissionUtils;

public class CalendarActivity extends AppCompatActivity {

    private ViewPager2 calendarViewPager;
    private TextView monthYearText;
    /**
     * Loaded once in onCreate; the month adapter and the shared view model receive this same list.
     */
    private ArrayList<BirthdayBean> mainDataList2;

    /**
     * Indexed by Calendar.MONTH, so position 0 is the first month of the year.
     */
    private String[] monthNames;
    private Switch switchView;
    private CalendarPagerAdapter monthAdapter;
    private YearPagerAdapter yearAdapter;

    /**
     * Passes filterNoRem and the missing READ_CONTACTS permission to the entry query as 0 or 1,
     * then appends holidays and sorts the combined list.
     */
    private ArrayList<BirthdayBean> loadData() {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        boolean filterNoRem = prefs.getBoolean("filterNoRem", false);

        boolean noContactsPerm = !PermissionUtils
                .hasPermission(getApplicationContext(), Manifest.permission.READ_CONTACTS);

        // The database is opened here and closed only after both cursors have been read and
        // closed.
        DBAdapter appDb = DBAdapter.getInstance(getApplicationContext());
        appDb.open();
        ArrayList<BirthdayBean> mainDataList2 = new ArrayList<>();
        Cursor contacts = appDb.getAllEntriesForView(0, filterNoRem ? 1 : 0, noContactsPerm ? 1 : 0);
        while (contacts.moveToNext()){
            BirthdayBean bean = new BirthdayBean();
            bean.setRowId(contacts.getLong(contacts.getColumnIndex("_id")));
            bean.setName(contacts.getString(contacts.getColumnIndex("name")));
            bean.setContactId(contacts.getLong(contacts.getColumnIndex("contact_id")));
            bean.setAppId(contacts.getLong(contacts.getColumnIndex("app_id")));
            bean.setAppImg(contacts.getString(contacts.getColumnIndex("app_img")));
            bean.setBirthday(contacts.getString(contacts.getColumnIndex("bday")));
            bean.setReminder(contacts.getInt(contacts.getColumnIndex("reminder")));
            bean.setEventType(contacts.getInt(contacts.getColumnIndex("event_type")));
            bean.setEventLabel(contacts.getString(contacts.getColumnIndex("event_label")));
            // Called on every bean before the sort, which orders by getMonthCache and getDayCache.
            bean.parseDate();
            mainDataList2.add(bean);
        }
        contacts.close();
        // Holiday rows are read only for name, date, reminder and label; the contact and app
        // fields are not set on these beans.
        contacts = appDb.getAllHolidaysForView();
        while (contacts.moveToNext()){
            BirthdayBean bean = new BirthdayBean();
            bean.setRowId(contacts.getLong(contacts.getColumnIndex("_id")));
            bean.setName(contacts.getString(contacts.getColumnIndex("name")));
            bean.setBirthday(contacts.getString(contacts.getColumnIndex("bday")));
            bean.setReminder(contacts.getInt(contacts.getColumnIndex("reminder")));
            // Holidays always get the holiday event type
            bean.setEventType(4);
            bean.setEventLabel(contacts.getString(contacts.getColumnIndex("event_label")));
            bean.parseDate();
            mainDataList2.add(bean);
        }
        contacts.close();
        appDb.close();

        // Orders by month, then day, ignoring the year; for example, month 2 day 5 sorts before
        // month 2 day 14 and after month 1 day 30.
        Collections.sort(mainDataList2, (bean1, bean2) -> {
            int compareMonth = Integer.compare(bean1.getMonthCache(), bean2.getMonthCache());
            if (compareMonth != 0) {
                return compareMonth;
            }
            return Integer.compare(bean1.getDayCache(), bean2.getDayCache());
        });

        return mainDataList2;
    }

    private void setCurrentMonthYear() {
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        // The position comes from the month adapter, so the month adapter must be the pager's
        // adapter when this runs.
        int position = monthAdapter.getPositionFromYearMonth(year, month);
        calendarViewPager.setCurrentItem(position, false);
        String monthName = monthNames[month];
        // Text is set here because, on the first call from onCreate, the page callback is not
        // registered yet.
        monthYearText.setText(monthName + " " + year);
    }

    private void setCurrentYear() {
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int position = yearAdapter.getPositionFromYear(year);
        calendarViewPager.setCurrentItem(position, false);
        // Set directly for the same reason as in setCurrentMonthYear.
        monthYearText.setText(String.valueOf(year));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calendar);

        // The up arrow is handled in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        calendarViewPager = findViewById(R.id.calendarViewPager);
        monthYearText = findViewById(R.id.monthYearText);
        // When the switch is checked the pager is in year mode; both the switch listener and the
        // page callback read this state.
        switchView = findViewById(R.id.switchView);

        // Load your data
        mainDataList2 = loadData();

      ((MyBirthday) getApplication()).getSharedViewModel().setMainDataList2(mainDataList2);

        // Set offscreen page limit
        calendarViewPager.setOffscreenPageLimit(1);

        // Optionally, set item view cache size
        RecyclerView recyclerView = (RecyclerView) calendarViewPager.getChildAt(0);
        // The cast relies on ViewPager2 keeping its pages in a RecyclerView as its first child;
        // two off-screen page views are kept ready for reuse without rebinding.
        recyclerView.setItemViewCacheSize(2);

        calendarViewPager.setNestedScrollingEnabled(false);

        // Only the month adapter gets the loaded list. Both adapters are created once and swapped,
        // not recreated, when the switch flips.
        monthAdapter = new CalendarPagerAdapter(this, mainDataList2);
        yearAdapter = new YearPagerAdapter(this);
        calendarViewPager.setAdapter(monthAdapter);

        Locale locale = getResources().getConfiguration().locale;
        // Must be filled before setCurrentMonthYear and before any page callback, since both index
        // it.
        monthNames = DateUtility.getMonthNames(locale);

        setCurrentMonthYear();

        // Swapping adapters loses the viewed position, so each branch jumps back to today's year
        // or month.
        switchView.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                calendarViewPager.setAdapter(yearAdapter);
                setCurrentYear();
            } else {
                calendarViewPager.setAdapter(monthAdapter);
                setCurrentMonthYear();
            }
        });

        calendarViewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // The switch state decides how the position is decoded, since each adapter has its
                // own position mapping.
                boolean isYearMode = switchView.isChecked();
                if (isYearMode) {
                    int year = yearAdapter.getYearFromPosition(position);
                    monthYearText.setText(String.valueOf(year));
                } else {
                    int year = monthAdapter.getYearFromPosition(position);
                    int month = monthAdapter.getMonthFromPosition(position);
                    String monthName = monthNames[month];
                    monthYearText.setText(monthName + " " + year);
                }
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up acts like the back button and closes this screen.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
