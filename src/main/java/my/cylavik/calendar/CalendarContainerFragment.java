/*
 * Hosts a ViewPager2 that pages through months via CalendarPagerAdapter or through years via
 * YearPagerAdapter, with a label above it naming the page shown. The birthday list in the
 * application's shared view model is observed, and each non-null value goes through
 * updateCalendarData, which hands it to both adapters on the main thread. The page-change callback
 * rewrites the label using whichever adapter the switch state selects. onResume records the
 * current page and asks DataLoader to load when the list is null or empty.
 */
package my.cylavik.calendar;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import java.util.ArrayList;
import java.util.Calendar;

import my.cylavik.BirthdayBean;
import my.cylavik.BirthdayViewModel;
import my.cylavik.MyBirthday;
import my.cylavik.R;
import my.cylavik.util.DataLoader;
import my.cylavik.util.DateUtility;

public class CalendarContainerFragment extends Fragment {
    private ViewPager2 calendarViewPager;
    private CalendarPagerAdapter monthAdapter;
    private YearPagerAdapter yearAdapter;
    private TextView monthYearText;
    private String[] monthNames;
    private ProgressDialog pDialog;
    private Switch switchView;
    private BirthdayViewModel viewModel;
    /**
     * Page index recorded by savePosition in onResume. Zero is read as nothing saved, which makes
     * onCreateView and updateCalendarData jump to today; page 0 itself, the first month of 1900,
     * cannot be told apart from no saved page.
     */
    private int currentPosition = 0;
    /**
     * Set only when the hosting context implements CalendarModeListener; otherwise it stays null
     * and mode changes go unreported.
     */
    private CalendarModeListener modeListener;
    private final boolean isFirstLoad = true;
    private boolean needsFullReload = true;

    /**
     * Receives the new mode from the switch listener after the pager has swapped adapters, true
     * meaning year pages.
     */
    public interface CalendarModeListener {
        void onCalendarModeChanged(boolean isYearMode);
    }

    /**
     * Runs through runOnUiThread; the null and isShowing checks make a second call, or a call
     * before the dialog was built, do nothing.
     */
    private void dismissProgressDialog() {
        requireActivity().runOnUiThread(() -> {
            if (pDialog != null && pDialog.isShowing()) {
                pDialog.dismiss();
            }
        });
    }

    private void restorePosition() {
        if (calendarViewPager != null) {
            calendarViewPager.post(() -> {
                calendarViewPager.setCurrentItem(currentPosition, false);
            });
        }
    }

    private void savePosition() {
        if (calendarViewPager != null) {
            currentPosition = calendarViewPager.getCurrentItem();
        }
    }

    /**
     * Finds today's page with the adapter's arithmetic and labels it from the zero-based month
     * index, so monthAdapter and monthNames must both exist first. For example year 1901 with
     * month index 0 gives page (1901 - 1900) * 12 + 0 = 12.
     */
    private void setCurrentMonthYear() {
        Calendar calendar = Calendar.getInstance();
        int currentYear = calendar.get(Calendar.YEAR);
        int currentMonth = calendar.get(Calendar.MONTH);
        int position = monthAdapter.getPositionFromYearMonth(currentYear, currentMonth);
        calendarViewPager.setCurrentItem(position, false);
        
        // 更新顯示文字
        String monthName = monthNames[currentMonth];
        monthYearText.setText(monthName + " " + currentYear);
    }

    private void setCurrentYear() {
        int currentYear = Calendar.getInstance().get(Calendar.YEAR);
        int position = yearAdapter.getPositionFromYear(currentYear);
        calendarViewPager.setCurrentItem(position, false);
        monthYearText.setText(String.valueOf(currentYear));
    }

    private void showProgressDialog() {
        requireActivity().runOnUiThread(() -> {
            if (pDialog != null && !pDialog.isShowing()) {
                pDialog.show();
            }
        });
    }

    /**
     * Returns early when the activity is gone or finishing, then posts to the main looper so
     * direct and delayed callers alike touch views on the UI thread. monthAdapter notifies only
     * when the list differs, and the month-mode branch then notifies again regardless.
     */
    private void updateCalendarData(ArrayList<BirthdayBean> newData) {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                if (!isAdded() || isDetached()) {
                    return;
                }

                // 更新兩個 Adapter 的資料
                monthAdapter.updateData(newData);
                if (yearAdapter != null) {
                    yearAdapter.updateData(newData);
                }
                
                // 根據當前顯示的 adapter 更新 UI
                // Like onCreateView, it jumps to today only while no position is saved, so the
                // pager stays on the page the user is viewing.
                if (calendarViewPager.getAdapter() == monthAdapter) {
                    if (calendarViewPager.getAdapter() != null) {
                        calendarViewPager.getAdapter().notifyDataSetChanged();
                    }
                    if (currentPosition == 0) setCurrentMonthYear();
                } else if (currentPosition == 0) {
                    setCurrentYear();
                }
            } catch (IllegalStateException e) {
                // An IllegalStateException from the adapter or pager calls is logged and this
                // value is dropped; the next observed value tries again.
                Log.e("Calendar", "Failed to update data", e);
                return;
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof CalendarModeListener) {
            modeListener = (CalendarModeListener) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate runs on the main thread, so runOnUiThread executes the block at once and
        // pDialog exists when onCreate returns.
        requireActivity().runOnUiThread(() -> {
            pDialog = new ProgressDialog(requireContext());
            pDialog.setMessage(getString(R.string.making));
            pDialog.setIndeterminate(true);
            pDialog.setCancelable(false);
        });
        // Taken from the application object, the same source CalendarFragment and
        // EventDialogFragment read, so all three work on one list.
        viewModel = ((MyBirthday) requireActivity().getApplication()).getSharedViewModel();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_calendar, container, false);
        calendarViewPager = view.findViewById(R.id.calendarViewPager);
        monthYearText = view.findViewById(R.id.monthYearText);
        switchView = view.findViewById(R.id.switchView);

        // 隱藏 switch
        switchView.setVisibility(View.GONE);
        
        // 優化 ViewPager2 設定
        calendarViewPager.setOffscreenPageLimit(1);
        // ViewPager2 keeps its pages in an internal RecyclerView as its first child; reaching it
        // here lets three detached page views stay cached for quick swipes back.
        RecyclerView recyclerView = (RecyclerView) calendarViewPager.getChildAt(0);
        recyclerView.setItemViewCacheSize(3);
        calendarViewPager.setNestedScrollingEnabled(false);
        
        // 使用 Activity 的 FragmentManager 而不是子 Fragment 的
        monthAdapter = new CalendarPagerAdapter(requireActivity(), new ArrayList<>());
        yearAdapter = new YearPagerAdapter(requireActivity());
        
        // 確保開始時使用月份視圖
        calendarViewPager.setAdapter(monthAdapter);
        
        monthNames = DateUtility.getMonthNames(getResources().getConfiguration().locale);
        
        // 在設置完 adapter 後再設置當前月份
        if (currentPosition == 0) {
            // On a fresh fragment currentPosition is 0, so the pager jumps to today in whichever
            // mode the switch reports.
            if (switchView.isChecked()) {
                setCurrentYear();
            } else {
                setCurrentMonthYear();
            }
        }

        // Null values and values arriving while the activity finishes are ignored; once the
        // fragment manager has saved state, the update waits 100 ms before running.
        viewModel.getMainDataList2().observe(getViewLifecycleOwner(), data -> {
            if (data != null && getActivity() != null && !getActivity().isFinishing()) {
                if (getParentFragmentManager().isStateSaved()) {
                    // 延遲 100ms 後更新數據
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        updateCalendarData(data);
                    }, 100);
                } else {
                    updateCalendarData(data);
                }
            }
        });

        // After 200 ms, swaps the pager's adapter, jumps to the current year or month and tells
        // modeListener. Each toggle also registers one more observer that feeds the list to
        // monthAdapter.
        switchView.setOnCheckedChangeListener((buttonView, isChecked) -> {
            Log.d("CalendarDebug", "Switch changed to: " + (isChecked ? "Year" : "Month"));
            
            // 使用 Handler 延遲更新 UI
            new Handler().postDelayed(() -> {
                if (isChecked) {
                    // 先創建或更新年份 adapter
                    if (yearAdapter == null) {
                        yearAdapter = new YearPagerAdapter(requireActivity());
                    }
                    // 先設置新的 adapter
                    calendarViewPager.setAdapter(yearAdapter);
                    // 然後設置當前年份
                    setCurrentYear();
                } else {
                    // 先設置月份 adapter
                    calendarViewPager.setAdapter(monthAdapter);
                    // 然後設置當前月份
                    setCurrentMonthYear();
                }
                
                if (modeListener != null) {
                    modeListener.onCalendarModeChanged(isChecked);
                }
                
                // 更新數據
                viewModel.getMainDataList2().observe(getViewLifecycleOwner(), data2 -> {
                    monthAdapter.updateData(data2);
                });
            }, 200); // 延遲 200ms 執行
        });

        calendarViewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            // The switch state decides which adapter decodes the position. In month mode, position
            // 13 gives year 1900 + 13 / 12 = 1901 and month index 13 % 12 = 1, shown as
            // monthNames[1] followed by 1901.
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                if (switchView.isChecked()) {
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

        return view;
    }

    @Override
    public void onDestroy() {
        dismissProgressDialog();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        
        // 在恢復之前記住當前位置
        savePosition();
        
        needsFullReload = false;
        
        // 檢查是否需要重新加載數據
        if (viewModel.getMainDataList2().getValue() == null || 
            viewModel.getMainDataList2().getValue().isEmpty()) {
            // Loads only when the shared list is null or empty; the loader gets the shared view
            // model, and any new list value it sets reaches the observer in onCreateView.
            DataLoader.loadAllData(requireActivity(), viewModel, null);
        }
    }

}
