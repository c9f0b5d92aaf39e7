/*
 * Pages years for a ViewPager2: positions 0 to 200 map to the years 1900 to 2100, and each page is
 * a YearFragment for that year. Item ids add the latest data list's hash to the year, so when
 * updateData stores a changed list, every id changes and notifyDataSetChanged rebuilds the pages;
 * containsItem undoes the same sum.
 */
package my.cylavik.calendar;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.ArrayList;

import my.cylavik.BirthdayBean;

public class YearPagerAdapter extends FragmentStateAdapter {
    private ArrayList<BirthdayBean> currentData;

    public YearPagerAdapter(FragmentActivity fa) {
        super(fa);
    }

    @Override
    public Fragment createFragment(int position) {
        int year = position + 1900;
        return YearFragment.newInstance(year);
    }

    @Override
    public int getItemCount() {
        return 201; // Достаточно для диапазона 1900-2100
    }

    public void updateData(ArrayList<BirthdayBean> newData) {
        // currentData starts null, so the first non-null list always passes this check.
        if (!newData.equals(currentData)) {
            currentData = newData;
            notifyDataSetChanged();
        }
    }

    public int getPositionFromYear(int year) {
        return year - 1900; // Стартовый год
    }

    public int getYearFromPosition(int position) {
        return position + 1900;
    }

    @Override
    public long getItemId(int position) {
        // Example: position 90 with a list hash of 7 gives id 1997, and containsItem subtracts 7
        // to get back 1990.
        return position + 1900 +
              (currentData != null ? currentData.hashCode() : 0);
    }

    @Override
    public boolean containsItem(long itemId) {
        int year = (int) (itemId - (currentData != null ? currentData.hashCode() : 0));
        if (year >= 1900 && year <= 2100) {
            return true;
        }
        return false;
    }
}
