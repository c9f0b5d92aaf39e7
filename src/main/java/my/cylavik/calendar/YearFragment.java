/*
 * Draws one year as twelve month grids, coloring each day cell by the events from the shared view
 * model that fall on it. The year comes from the arguments or from saved state. onCreateView picks
 * a portrait or landscape layout, collects the twelve month views and observes the shared list.
 * Each emission redraws all months through updateYearView, setupMonthView and setupDays. Day
 * styling and the tap handler both binary-search the event list on its cached month, so that list
 * must be sorted by month ascending.
 */
package my.cylavik.calendar;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import my.cylavik.BirthdayBean;
import my.cylavik.BirthdayViewModel;
import my.cylavik.MyBirthday;
import my.cylavik.R;

public class YearFragment extends Fragment {
    private static final String ARG_YEAR = "year";
    private int year;
    private BirthdayViewModel viewModel;
    private ArrayList<BirthdayBean> eventsForYear;
    /**
     * Indexed 0 to 11 like Calendar months and filled in onCreateView; updateYearView reads all
     * twelve, so both layouts must contain every month id.
     */
    private final View[] monthViews = new View[12];
    /**
     * Reassigned for each month in setupMonthView, so setupDaysOfWeek and addDayOfWeekView always
     * work on the header of the month currently being drawn.
     */
    private LinearLayout daysOfWeekContainer;
    /**
     * Set in onCreateView before any redraw; styleDayView reads the dark_theme flag from it for
     * every day cell.
     */
    private SharedPreferences prefs;

    /**
     * Keeping the year in the arguments lets it survive recreation; onCreate reads it back when
     * there is no saved state.
     */
    public static YearFragment newInstance(int year) {
        YearFragment fragment = new YearFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_YEAR, year);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (requireActivity() != null) {
            // Recreating the activity makes onCreateView run again, so the layout that matches the
            // new orientation is inflated.
            requireActivity().recreate();
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        int layoutRes = getResources().getConfiguration().orientation ==
                        Configuration.ORIENTATION_LANDSCAPE ?
                        R.layout.year_view_land : R.layout.year_view;
        View view = inflater.inflate(layoutRes, container, false);
        prefs = PreferenceManager.getDefaultSharedPreferences(requireContext());

        // Инициализация представлений месяцев
        monthViews[0] = view.findViewById(R.id.month_1);
        monthViews[1] = view.findViewById(R.id.month_2);
        monthViews[2] = view.findViewById(R.id.month_3);
        monthViews[3] = view.findViewById(R.id.month_4);
        monthViews[4] = view.findViewById(R.id.month_5);
        monthViews[5] = view.findViewById(R.id.month_6);
        monthViews[6] = view.findViewById(R.id.month_7);
        monthViews[7] = view.findViewById(R.id.month_8);
        monthViews[8] = view.findViewById(R.id.month_9);
        monthViews[9] = view.findViewById(R.id.month_10);
        monthViews[10] = view.findViewById(R.id.month_11);
        monthViews[11] = view.findViewById(R.id.month_12);

        viewModel = ((MyBirthday) requireActivity().getApplication())
                .getSharedViewModel();
        // Bound to the view lifecycle, so the observer goes away with the view and is registered
        // again by each onCreateView; every new list redraws the whole year.
        viewModel.getMainDataList2().observe(
                getViewLifecycleOwner(),
                this::updateYearView
        );
        return view;
    }

    private void updateYearView(List<BirthdayBean> eventsForYear) {
        Log.d("CalendarDebug",
                "Updating year view with " + eventsForYear.size() + " events");
        // Обновляем данные для отображения месяцев
        for (int month = 0; month < 12; month++) {
            // The fragment's own year is passed, not one taken from the list; the list is only
            // filtered by year for reminder type 2.
            setupMonthView(monthViews[month], year, month, eventsForYear);
        }
    }
    private void setupMonthView(View monthView, int year, int month,
                                List<BirthdayBean> eventsForYear) {
        TextView monthName = monthView.findViewById(R.id.month_name);
        GridLayout daysGrid = monthView.findViewById(R.id.days_grid);
        String monthNameStr = new DateFormatSymbols(Locale.getDefault())
                .getMonths()[month];
        monthName.setText(monthNameStr);
        daysOfWeekContainer = monthView.findViewById(R.id.daysOfWeekContainer);
        // Инициализация заголовка с днями недели
        setupDaysOfWeek();
        daysGrid.removeAllViews();
        setupDays(daysGrid, year, month, eventsForYear);
    }

    private void setupDaysOfWeek() {
        // The header is built only once per container, so later redraws keep the seven labels
        // already there instead of adding duplicates.
        if (daysOfWeekContainer.getChildCount() == 0) {
            DateFormatSymbols symbols =
                    new DateFormatSymbols(Locale.getDefault());
            // The array is indexed by Calendar day constants, Sunday at 1 through Saturday at 7,
            // which is why the loop starts at 2 and Sunday is added last.
            String[] days = symbols.getShortWeekdays();
            // Начинаем с понедельника (2) до субботы (7)
            for (int i = 2; i <= 7; i++) {
                addDayOfWeekView(days[i]);
            }
            addDayOfWeekView(days[1]); // Воскресенье последним
        }
    }

    private void addDayOfWeekView(String day) {
        TextView tv = new TextView(getContext());
        tv.setText(day);
        tv.setTextSize(10);
        tv.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                0, // Ширина 0 для весового распределения (weight)
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // With width 0 and equal weights, the seven labels share the row evenly and line up with
        // the seven grid columns below.
        params.weight = 1.0f; // Равное распределение ширины
        daysOfWeekContainer.addView(tv, params);
    }

    private void setupDays(GridLayout daysGrid, int year, int month,
                           List<BirthdayBean> eventsForYear) {
        daysGrid.removeAllViews();
        daysGrid.setRowCount(6);
        // The grid height is split into six rows, for example 300 px gives 50 px each; before the
        // grid has been laid out, getHeight returns 0, so the cells start with height 0.
        int rowHeight = (int)(daysGrid.getHeight() / 6f);
        Calendar calendar = Calendar.getInstance();
        // The month is 0-based here, so month 0 is January; the day is fixed to 1 so DAY_OF_WEEK
        // gives the weekday the month starts on.
        calendar.set(year, month, 1);
        int daysInMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        // Корректировка начального дня (0 = понедельник)
        int startDayOfWeek = (calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        // 42 cells form six rows of seven; the largest position used is 6 + 31 - 1 = 36, and cells
        // with no day keep empty text and default styling.
        for (int i = 0; i < 42; i++) {
            TextView dayView = new TextView(getContext());
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.width = 0;
            params.height = rowHeight;
            // Cell i goes to row i/7 and column i%7, so cell 10 lands in row 1, column 3.
            params.rowSpec = GridLayout.spec(i / 7, 1f);
            params.columnSpec = GridLayout.spec(i % 7, 1f);
            dayView.setLayoutParams(params);
            dayView.setGravity(Gravity.CENTER);
            dayView.setTextSize(10);
            dayView.setTextColor(Color.BLACK);
            dayView.setPadding(0, 0, 0, 0);
            daysGrid.addView(dayView);
        }
        // Заполнение дней
        for (int day = 1; day <= daysInMonth; day++) {
            // For a month that starts on Wednesday, startDayOfWeek is 2, so day 1 goes to cell 2
            // and day 6 to cell 7, the first cell of row 1.
            int position = startDayOfWeek + day - 1;
            if (position < 42) {
                // Child index equals position because the cells above were added in order after
                // removeAllViews.
                TextView dayView = (TextView) daysGrid.getChildAt(position);
                dayView.setText(String.valueOf(day));
                styleDayView(dayView, year, month, day, eventsForYear);
            }
        }
    }
    private int dpToPx(int dp) {
        // Truncates toward zero, so 24 dp at density 2.75 gives 66 px.
        return (int) (dp * getResources().getDisplayMetrics().density);
    }

    // Бинарный поиск первого события с месяцем не меньше заданного
    private int findFirstMonthPosition(int targetMonth, List<BirthdayBean> events) {
        // Lower-bound search: returns the first index whose cached month is at least targetMonth,
        // or the list size if there is none. For months [1,3,3,5], target 3 gives 1 and target 6
        // gives 4. An empty list returns 0.
        int low = 0;
        int high = events.size() - 1;
        int result = events.size();

        while (low <= high) {
            // Written as low + (high - low) / 2 so the sum of two large indices cannot overflow.
            int mid = low + (high - low) / 2;
            BirthdayBean current = events.get(mid);

            if (current.getMonthCache() >= targetMonth) {
                result = mid;
                high = mid - 1;
            } else {
                low = mid + 1;
            }
        }
        return result;
    }

    private DayEventsInfo getDayEventsInfo(int year, int month, int day,
                                           List<BirthdayBean> eventsForYear) {
        // Calendar months are 0-based, while the cached month is compared as month + 1.
        int targetMonth = month + 1;
        int startPos = findFirstMonthPosition(targetMonth, eventsForYear);
        int count = 0;
        boolean hasHoliday = false;
        boolean hasRegular = false;
        boolean hasMemorialDay = false;

        // The scan starts at the first event of the target month and stops at the first event of a
        // later month, so only that month's events are checked.
        for (int i = startPos; i < eventsForYear.size(); i++) {
            BirthdayBean b = eventsForYear.get(i);
            if (b.getMonthCache() > targetMonth) {
                break;
            }
            if (b.getDayCache() == day) {
                // Для isReminder() == 2 учитываем год
                if (b.isReminder() != 2 ||
                        getYearFromBirthday(b) == year) {
                    count++;
                    // Type 4 sets the holiday flag, type 9 sets the memorial flag, and any other
                    // type sets the regular flag; one day can set several flags.
                    switch (b.getEventType()) {
                        case 4:
                            hasHoliday = true;
                            break;
                        case 9:
                            hasMemorialDay = true;
                            break;
                        default:
                            hasRegular = true;
                    }
                }
            }
        }
        return new DayEventsInfo(hasHoliday, hasRegular, hasMemorialDay, count);
    }

    private int getYearFromBirthday(BirthdayBean b) {
        try {
            // Takes the text before the first dash, so "1990-05-12" gives 1990; any failure, such
            // as null or non-numeric text, gives 0.
            return Integer.parseInt(b.getBirthday().split("-")[0]);
        } catch (Exception e) {
            return 0;
        }
    }
    private void styleDayView(TextView dayView, int year, int month, int day,
                              List<BirthdayBean> eventsForYear) {
        // Создаем круглый фон для дня
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.OVAL);
        // A fixed 24 dp oval, so event colors show as circles rather than filling the whole cell.
        background.setSize(dpToPx(24), dpToPx(24));

        // Проверяем, является ли день сегодняшним
        Calendar today = Calendar.getInstance();
        // Compared with the device's current date; both sides use 0-based months.
        boolean isToday = today.get(Calendar.YEAR) == year &&
                          today.get(Calendar.MONTH) == month &&
                          today.get(Calendar.DAY_OF_MONTH) == day;
        DayEventsInfo info = getDayEventsInfo(year, month, day, eventsForYear);

        // Настраиваем цвета и стили
        if (isToday) {
            // Today gets a 2 dp blue ring and bold text; this is combined with any event fill
            // color set below.
            int strokeWidth = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 2,
                    requireContext().getResources().getDisplayMetrics()
            );
            background.setStroke(strokeWidth, ContextCompat.getColor(requireContext(), R.color.blue));
            dayView.setTypeface(null, Typeface.BOLD);
        }

        int backgroundColor = Color.TRANSPARENT;
        boolean hasEvents = false;
        // Only one fill is shown, chosen in the order holiday, regular, memorial, so a day with
        // both a memorial and a regular event is green.
        if (info.hasHoliday()) {
            backgroundColor = ContextCompat.getColor(requireContext(), R.color.red);
            hasEvents = true;
        } else if (info.hasRegularEvent()) {
            backgroundColor = ContextCompat.getColor(requireContext(), R.color.green);
            hasEvents = true;
        } else if (info.hasMemorialDay()) {
            backgroundColor = ContextCompat.getColor(requireContext(), R.color.light_gray);
            hasEvents = true;
        }

        background.setColor(backgroundColor);
        dayView.setBackground(background);

        // Цвет текста зависит от наличия событий
        int textColor =
                prefs.getBoolean("dark_theme", false) ?
                        Color.LTGRAY : Color.BLACK;
        // The base text color follows the dark_theme preference, but any colored fill switches it
        // to white.
        if (hasEvents) {
            textColor = Color.WHITE;
        }
        dayView.setTextColor(textColor);

        // Every cell gets a listener, including empty ones; showEventDialog decides whether
        // anything opens.
        dayView.setOnClickListener(v -> showEventDialog(year, month, day));
        dayView.setBackground(background);
    }

    private void showEventDialog(int year, int month, int day) {
        // Reads the view model's current list at tap time rather than the list used when the cell
        // was drawn.
        List<BirthdayBean> events = getEventsForDay(year, month, day,
                                                    viewModel.getMainDataList2().getValue());
        // The dialog opens only when the day has matching events and the fragment is still
        // attached, since getChildFragmentManager needs an attached fragment; it receives only the
        // date.
        if (!events.isEmpty() && isAdded()) {
            EventDialogFragment
                    .newInstance(year, month, day)
                    .show(getChildFragmentManager(), "EventDialog");
        }
    }

    private ArrayList<BirthdayBean> getEventsForDay(int year, int month, int day,
                                                    List<BirthdayBean> eventsForYear) {
        // Uses the same month search and year rule as getDayEventsInfo, but collects the matching
        // events instead of flags.
        ArrayList<BirthdayBean> events = new ArrayList<>();
        int targetMonth = month + 1;
        int startPos = findFirstMonthPosition(targetMonth, eventsForYear);

        for (int i = startPos; i < eventsForYear.size(); i++) {
            BirthdayBean b = eventsForYear.get(i);
            if (b.getMonthCache() > targetMonth) {
                break;
            }
            if (b.getDayCache() == day) {
                // Для isReminder() == 2 учитываем год
                if (b.isReminder() != 2 || getYearFromBirthday(b) == year) {
                    events.add(b);
                }
            }
        }
        return events;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state takes priority over arguments; if the key is missing, the year keeps its
        // current field value.
        if (savedInstanceState != null) {
            year = savedInstanceState.getInt("current_year", year);
            eventsForYear =
                    (ArrayList<BirthdayBean>) savedInstanceState.getSerializable("events");
        } else if (getArguments() != null) {
            year = getArguments().getInt(ARG_YEAR);
        }
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keys must match those read in onCreate.
        outState.putInt("current_year", year);
        if (eventsForYear != null) {
            outState.putSerializable("events", eventsForYear);
        }
    }
    /**
     * Redraws at once only when the view exists; otherwise onViewCreated draws from this field
     * later.
     */
    public void setEventsForYear(ArrayList<BirthdayBean> events) {
        this.eventsForYear = events;
        if (getView() != null) {
            updateYearView(eventsForYear);
        }
    }

    @Override
    public void onViewCreated(View view,
                              Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Must run here, after the view is attached, because updateGridLayoutColumns reads it
        // through getView.
        updateGridLayoutColumns();
        // Если события уже были загружены, обновляем отображение
        if (eventsForYear != null) {
            updateYearView(eventsForYear);
        }
    }

    private void updateGridLayoutColumns() {
        View root = getView();
        if (root == null) return;

        GridLayout yearGrid = root.findViewById(R.id.year_grid);
        if (yearGrid == null) return;

        // Landscape uses 4 columns and portrait 3, so the row count below is 3 or 4.
        int columns = getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_LANDSCAPE ? 4 : 3;

        // Проверяем изменилось ли количество колонок
        if (yearGrid.getColumnCount() == columns) return;

        // Сохраняем текущие представления
        List<View> views = new ArrayList<>();
        // The children are copied first because removeAllViews detaches them; they are re-added in
        // the same order.
        for (int i = 0; i < yearGrid.getChildCount(); i++) {
            views.add(yearGrid.getChildAt(i));
        }

        // Очищаем и устанавливаем новые параметры
        yearGrid.removeAllViews();
        yearGrid.setColumnCount(columns);
        yearGrid.setRowCount((int) Math.ceil(12.0 / columns));

        // Восстанавливаем представления с новым размещением
        for (int i = 0; i < views.size(); i++) {
            View view = views.get(i);
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.width = 0;
            params.height = GridLayout.LayoutParams.WRAP_CONTENT;
            // With 4 columns, child 5 goes to column 1, row 1; with 3 columns, it goes to column
            // 2, row 1.
            params.columnSpec = GridLayout.spec(i % columns, 1f);
            params.rowSpec = GridLayout.spec(i / columns, 1f);
            view.setLayoutParams(params);
            yearGrid.addView(view);
        }
    }
}
