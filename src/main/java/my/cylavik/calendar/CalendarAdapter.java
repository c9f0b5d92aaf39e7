/*
 * Builds the day grid for one month and binds it into a RecyclerView. Each cell shows the day
 * number, a colored circle for its kind of event, a count when several events fall on it, and a
 * dialog of them on tap. The constructor computes every cell up front, scanning the whole event
 * list for each day, then starts loadDayBatch, which reveals the cells a few at a time through
 * delayed posts on the main thread. Until a cell's flag in loadedDays is set, onBindViewHolder
 * draws it as a dimmed placeholder; each flag set triggers notifyItemChanged, which rebinds the
 * cell with its real content.
 */
package my.cylavik.calendar;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import my.cylavik.BirthdayBean;
import my.cylavik.R;
import my.cylavik.util.CalendarUtils;

public class CalendarAdapter extends RecyclerView.Adapter<CalendarAdapter.CalendarViewHolder> {
    /**
     * Number of cells handled per batch step.
     */
    private static final int BATCH_SIZE = 7;
    private final List<CalendarDay> days;
    /**
     * Parallel to days, with one reveal flag per cell; blank cells are never flagged.
     */
    private final boolean[] loadedDays;
    private final ArrayList<BirthdayBean> mainDataList2;
    private final int year;
    private final int month;
    /**
     * Uses the main looper so the delayed reveals call notifyItemChanged on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final FragmentManager fragmentManager;

    public CalendarAdapter(int year, int month, ArrayList<BirthdayBean> mainDataList2, FragmentManager fragmentManager) {
        this.year = year;
        this.month = month;
        this.mainDataList2 = mainDataList2;
        this.fragmentManager = fragmentManager;
        // days must exist before loadedDays is sized from it and before the first batch is
        // scheduled.
        this.days = generateDays(year, month);
        this.loadedDays = new boolean[days.size()];
        loadDayBatch(0, BATCH_SIZE);
    }

    private List<CalendarDay> generateDays(int year, int month) {
        List<CalendarDay> dayList = new ArrayList<>();
        Calendar calendar = Calendar.getInstance();
        // Only year, month and day are set; the other fields keep the current time, which affects
        // neither the day count nor the weekday.
        calendar.set(year, month, 1);

        int maxDayOfMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);

        // Get the day of the week for the first day of the month
        int firstDayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        // The first day of the week comes from the default locale, and it sets the grid's first
        // column.
        int startDayOfWeek = calendar.getFirstDayOfWeek();

        // Calculate the number of empty days before the first day of the month
        int emptyDays = firstDayOfWeek - startDayOfWeek;
        // For example, if the first of the month is a Sunday (1) and the week starts on Monday
        // (2), then 1 − 2 = −1, which becomes 6 blank cells; a Wednesday (4) with a Sunday start
        // (1) gives 3 blank cells.
        if (emptyDays < 0) {
            emptyDays += 7; // Correct the negative value by adding 7
        }

        // Add empty days to align with the start of the week
        for (int i = 0; i < emptyDays; i++) {
            // Day 0 marks a blank cell throughout this class.
            dayList.add(new CalendarDay(0, new DayEventsInfo(false, false, false, 0))); // Empty day placeholder
        }

        // Add actual days of the month
        for (int day = 1; day <= maxDayOfMonth; day++) {
            // Every bean is tested against every day, so building a month costs days × events
            // checks on the calling thread.
            DayEventsInfo eventsInfo = getDayEventsInfo(year, month, day);
            dayList.add(new CalendarDay(day, eventsInfo));
        }

        return dayList;
    }

    private DayEventsInfo getDayEventsInfo(int year, int month, int day) {
        boolean hasHoliday = false;
        boolean hasEvent = false;
        boolean hasCommemorative = false;
        int eventCount = 0;

        for (BirthdayBean bean : mainDataList2) {
            // eventCount counts every matching bean, while the type only decides which flag is
            // set.
            if (CalendarUtils.isEventOnDate(bean.getBirthday(), year, month, day, bean)) {
                eventCount++;
                // Event type 4 is a holiday, 9 a memorial day
                if (bean.getEventType() == 4) {
                    hasHoliday = true;
                } else if (bean.getEventType() == 9) {
                    hasCommemorative = true;
                } else {
                    hasEvent = true;
                }
            }
        }

        return new DayEventsInfo(hasHoliday, hasEvent, hasCommemorative, eventCount);
    }

    private void loadDayBatch(int startIndex, int batchSize) {
        // For example, with 35 cells the batches cover 0–7, then 7–14, and so on; the last call
        // covers 28–35 and schedules nothing more.
        int endIndex = Math.min(startIndex + batchSize, days.size());
        for (int i = startIndex; i < endIndex; i++) {
            if (days.get(i).getDay() != 0) { // skip empty placeholders
                int index = i;
                // Each real day in a batch is delayed by its offset × 50 ms, so seven cells are
                // revealed at 0, 50, …, 300 ms.
                handler.postDelayed(() -> {
                    loadedDays[index] = true;
                    notifyItemChanged(index);
                }, (i - startIndex) * 50L); // stagger each load
            }
        }
        if (endIndex < days.size()) {
            // The next batch starts 100 ms after this call, so it overlaps the 300 ms spread of
            // the current batch.
            handler.postDelayed(() -> loadDayBatch(endIndex, batchSize), 100);
        }
    }

    @Override
    public int getItemCount() {
        return days.size();
    }

    @Override
    public void onBindViewHolder(@NonNull CalendarViewHolder holder, int position) {
        CalendarDay calendarDay = days.get(position);

        // Blank cells skip the placeholder and go straight to bind, which hides them.
        if (!loadedDays[position] && calendarDay.getDay() != 0) {
            holder.showPlaceholder();
            holder.itemView.setAlpha(0.5f); // Set lighter alpha for placeholder state
        } else {
            // Opacity is reset because a recycled holder may have last shown a dimmed placeholder.
            holder.bind(year, month, calendarDay);
            holder.itemView.setAlpha(1.0f); // Reset to full opacity
        }
    }

    @NonNull
    @Override
    public CalendarViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_calendar_day, parent, false);
        return new CalendarViewHolder(view, fragmentManager);
    }

    class CalendarViewHolder extends RecyclerView.ViewHolder {
        private final FragmentManager fragmentManager;
        private final TextView dayText;
        private final TextView eventCountText;

        public CalendarViewHolder(@NonNull View itemView, FragmentManager fragmentManager) {
            super(itemView);
            this.fragmentManager = fragmentManager;
            dayText = itemView.findViewById(R.id.dayText);
            eventCountText = itemView.findViewById(R.id.eventCountText);
        }

        public void bind(int year, int month, CalendarDay calendarDay) {
            // Blank cells hide both texts and drop any click listener left on a recycled holder.
            if (calendarDay.getDay() == 0) {
                dayText.setVisibility(View.INVISIBLE);
                eventCountText.setVisibility(View.INVISIBLE);
                itemView.setOnClickListener(null);
                return;
            }

            // Make sure the dayText is visible
            dayText.setVisibility(View.VISIBLE);
            // The day text is made visible again above because a recycled holder may last have
            // shown a blank cell.
            dayText.setText(String.valueOf(calendarDay.getDay()));

            // Check if the day is today
            Calendar today = Calendar.getInstance();
            // Compares against the adapter's own year and month, so the border appears only on the
            // current month's page.
            boolean isToday = today.get(Calendar.YEAR) == year
                    && today.get(Calendar.MONTH) == month
                    && today.get(Calendar.DAY_OF_MONTH) == calendarDay.getDay();

            DayEventsInfo eventsInfo = calendarDay.getEventsInfo();
            int backgroundColor = 0;
            boolean hasColor = false;

            // Create a drawable to apply the circle background
            GradientDrawable backgroundDrawable = new GradientDrawable();
            backgroundDrawable.setShape(GradientDrawable.OVAL);

            // Add a circular border if it's today
            if (isToday) {
                // 4 dp is converted to pixels for the screen density; for example, a density of 2
                // gives 8 px.
                int borderWidth = (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 4, itemView.getResources().getDisplayMetrics());
                int todayBorderColor = ContextCompat.getColor(itemView.getContext(), R.color.blue);
                backgroundDrawable.setStroke(borderWidth, todayBorderColor);
                // Set the text format to bold if today
                dayText.setTypeface(null, Typeface.BOLD);
            } else {
                // Reset to normal weight because a recycled holder may have been today's bold
                // cell.
                dayText.setTypeface(null, Typeface.NORMAL);
            }

            // Set color based on event type
            if (eventsInfo.hasHoliday()) {
                // Each day gets one color: a holiday wins over a regular event, and a regular
                // event wins over a memorial day. For example, a day with one holiday and two
                // birthdays is red.
                backgroundColor = ContextCompat.getColor(itemView.getContext(), R.color.red);
                hasColor = true;
            } else if (eventsInfo.hasRegularEvent()) {
                backgroundColor = ContextCompat.getColor(itemView.getContext(), R.color.green);
                hasColor = true;
            } else if (eventsInfo.hasMemorialDay()) {
                backgroundColor = ContextCompat.getColor(itemView.getContext(), R.color.light_gray);
                hasColor = true;
            }

            // With no event, backgroundColor stays 0, a fully transparent fill, so only the today
            // border, if any, is drawn.
            backgroundDrawable.setColor(backgroundColor);
            dayText.setBackground(backgroundDrawable);

            // Set text color based on whether there's a solid color
            if (hasColor) {
                dayText.setTextColor(Color.WHITE); // White text on a colored background
            } else {
                // Days without a colored circle follow the dark_theme preference, which is read on
                // every bind.
                boolean isDarkTheme = PreferenceManager.getDefaultSharedPreferences(itemView.getContext()).getBoolean("dark_theme", false);
                dayText.setTextColor(isDarkTheme ? Color.LTGRAY : Color.BLACK);
            }

            // Display event count for multiple events
            if (eventsInfo.getTotalEvents() > 1) {
                // Show the event count text
                eventCountText.setVisibility(View.VISIBLE);
                eventCountText.setText(String.valueOf(eventsInfo.getTotalEvents()));
            } else {
                // Hide the event count text if there's only one event
                eventCountText.setVisibility(View.INVISIBLE);
            }

            // Set click listener to show dialog if there are events
            itemView.setOnClickListener(v -> {
                // The listener is set on every real day but does nothing when the day has no
                // events; the dialog receives the year, month and day, not the events.
                if (eventsInfo.getTotalEvents() > 0) {
                    EventDialogFragment dialogFragment = EventDialogFragment.newInstance(
                            year, month, calendarDay.getDay());
                    dialogFragment.show(fragmentManager, "EventDialog");
                }
            });
        }


        public void showPlaceholder() {
            dayText.setText("");
            // Clears the day number; the real content replaces this when the cell is revealed and
            // rebound.
            dayText.setBackgroundResource(R.drawable.day_placeholder);
            eventCountText.setVisibility(View.INVISIBLE);
        }
    }
}
