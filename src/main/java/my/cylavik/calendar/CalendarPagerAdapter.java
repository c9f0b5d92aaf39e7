/*
 * Maps a flat page index onto months from year 1900 on: 200 years of 12 pages, 2400 in all, each
 * page a CalendarFragment for one year and zero-based month. createFragment and the three
 * conversion helpers share the same arithmetic, so they round-trip: position 25 gives year 1900 +
 * 25 / 12 = 1902 and month 25 % 12 = 1, and getPositionFromYearMonth(1902, 1) returns 25.
 */
package my.cylavik.calendar;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.ArrayList;

import my.cylavik.BirthdayBean;

public class CalendarPagerAdapter extends FragmentStateAdapter {
    private static final int START_YEAR = 1900;
    private static final int YEAR_RANGE = 200;  // 顯示 200 年
    private static final int MONTHS_IN_YEAR = 12;
    
    private ArrayList<BirthdayBean> mainDataList2;
    private final FragmentActivity fragmentActivity;

    public CalendarPagerAdapter(FragmentActivity fragmentActivity, ArrayList<BirthdayBean> mainDataList2) {
        super(fragmentActivity);
        this.mainDataList2 = mainDataList2;
        this.fragmentActivity = fragmentActivity;
    }

    @Override
    public Fragment createFragment(int position) {
        int yearOffset = position / MONTHS_IN_YEAR;
        int month = position % MONTHS_IN_YEAR;
        int year = START_YEAR + yearOffset;
        return CalendarFragment.newInstance(year, month);
    }

    @Override
    public int getItemCount() {
        return YEAR_RANGE * MONTHS_IN_YEAR;
    }

    public int getYearFromPosition(int position) {
        return START_YEAR + (position / MONTHS_IN_YEAR);
    }

    public int getMonthFromPosition(int position) {
        return position % MONTHS_IN_YEAR;
    }

    public int getPositionFromYearMonth(int year, int month) {
        return (year - START_YEAR) * MONTHS_IN_YEAR + month;
    }

    /**
     * ArrayList.equals compares element by element, so an equal list leaves pages untouched, while
     * a different one replaces the reference and rebinds every page. A null argument throws.
     */
    public void updateData(ArrayList<BirthdayBean> newData) {
        if (!newData.equals(this.mainDataList2)) {
            this.mainDataList2 = newData;
            notifyDataSetChanged();
        }
    }

}
