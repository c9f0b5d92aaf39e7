/*
 * Draws one month page: a row of short weekday names starting at the locale's first day of the
 * week, and a seven-column grid whose CalendarAdapter is rebuilt from the shared birthday list on
 * each change. Year and zero-based month arrive as arguments from newInstance, which
 * CalendarPagerAdapter calls for each page. onCreate reads them, and onViewCreated fills the
 * weekday row once the view exists.
 */
package my.cylavik.calendar;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Locale;

import my.cylavik.BirthdayViewModel;
import my.cylavik.MyBirthday;
import my.cylavik.R;

public class CalendarFragment extends Fragment {
    private static final String ARG_YEAR = "year";
    private static final String ARG_MONTH = "month";
    private int year;
    private int month;

    private ProgressDialog pDialog;

    /**
     * Width 0 with weight 1 makes the seven labels share the row equally, whatever their text
     * length.
     */
    private void addSingleDayView(LinearLayout container, String dayOfWeek) {
        TextView dayView = new TextView(getContext());
        dayView.setText(dayOfWeek);
        dayView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        dayView.setGravity(Gravity.CENTER);
        
        // 使用權重設定
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            0, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.weight = 1;
        container.addView(dayView, params);
    }

    private void dismissProgressDialog() {
        requireActivity().runOnUiThread(() -> {
            if (pDialog != null && pDialog.isShowing()) {
                pDialog.dismiss();
            }
        });
    }

    /**
     * Year and month go into the arguments Bundle so they survive the system recreating the
     * fragment; month is zero-based, as Calendar uses it.
     */
    public static CalendarFragment newInstance(int year, int month) {
        CalendarFragment fragment = new CalendarFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_YEAR, year);
        args.putInt(ARG_MONTH, month);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Needs getView(), so it is only valid after onCreateView has returned. The row stays
     * invisible while labels are added, then fades in over 300 ms in a runnable posted to it.
     */
    private void setupDaysOfWeek() {
        LinearLayout daysOfWeekContainer = getView().findViewById(R.id.daysOfWeekContainer);
        daysOfWeekContainer.removeAllViews();
        daysOfWeekContainer.setVisibility(View.INVISIBLE);
        
        // 先添加所有視圖
        DateFormatSymbols dfs = new DateFormatSymbols(Locale.getDefault());
        // The returned array is indexed by the Calendar day constants, SUNDAY = 1 through SATURDAY
        // = 7; index 0 is not a weekday.
        String[] weekDays = dfs.getShortWeekdays();
        
        Calendar calendar = Calendar.getInstance(Locale.getDefault());
        int firstDayOfWeek = calendar.getFirstDayOfWeek();
        
        for (int i = 0; i < 7; i++) {
            // Rotates the week to start at firstDayOfWeek and wraps past Saturday to Sunday. With
            // MONDAY (2) first, i = 0 gives ((2 + 0 - 1) % 7) + 1 = 2, Monday, and i = 6 gives (7
            // % 7) + 1 = 1, Sunday.
            int dayIndex = (((firstDayOfWeek + i - Calendar.SUNDAY) % 7) + Calendar.SUNDAY);
            addSingleDayView(daysOfWeekContainer, weekDays[dayIndex]);
        }
        
        // 所有視圖添加完成後，再一次性顯示
        daysOfWeekContainer.post(() -> {
            daysOfWeekContainer.setVisibility(View.VISIBLE);
            daysOfWeekContainer.setAlpha(0f);
            daysOfWeekContainer.animate()
                .alpha(1f)
                .setDuration(300)
                .start();
        });
    }

    private void showProgressDialog() {
        requireActivity().runOnUiThread(() -> {
            if (pDialog != null && !pDialog.isShowing()) {
                pDialog.show();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requireActivity().runOnUiThread(() -> {
            pDialog = new ProgressDialog(requireContext());
            pDialog.setMessage(getString(R.string.making));
            pDialog.setIndeterminate(true);
            pDialog.setCancelable(false);
        });
        // Without arguments, year and month stay 0.
        if (getArguments() != null) {
            year = getArguments().getInt(ARG_YEAR);
            month = getArguments().getInt(ARG_MONTH);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_calendar, container, false);
        RecyclerView recyclerView = view.findViewById(R.id.calendarRecyclerView);
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 7));

        // 使用 Application 的共享 ViewModel 來觀察數據變化
        BirthdayViewModel sharedViewModel = ((MyBirthday) requireActivity().getApplication()).getSharedViewModel();
        // A new CalendarAdapter replaces the old one on each emitted value instead of updating it;
        // the observer follows the view's lifecycle and stops when the view is destroyed.
        sharedViewModel.getMainDataList2().observe(getViewLifecycleOwner(), data -> {
            // 在主執行緒中更新 UI
            recyclerView.setAdapter(new CalendarAdapter(year, month, data, getParentFragmentManager()));
        });

        return view;
    }

    @Override
    public void onDestroy() {
        dismissProgressDialog();
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupDaysOfWeek();
    }
}
