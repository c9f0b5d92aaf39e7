/*
 * Immutable summary of one day's events: whether it has a holiday, a regular event or a memorial
 * day, plus a total count. The constructor stores the values as given and does not check the count
 * against the flags.
 */
package my.cylavik.calendar;

public class DayEventsInfo {
    private final boolean hasHoliday;
    private final boolean hasRegularEvent;
    private final boolean hasMemorialDay;
    private final int totalEvents;
    
    public DayEventsInfo(boolean hasHoliday, boolean hasRegularEvent, boolean hasMemorialDay, int totalEvents) {
        this.hasHoliday = hasHoliday;
        this.hasRegularEvent = hasRegularEvent;
        this.hasMemorialDay = hasMemorialDay;
        this.totalEvents = totalEvents;
    }

    public int getTotalEvents() {
        return totalEvents;
    }

    public boolean hasHoliday() {
        return hasHoliday;
    }

    public boolean hasMemorialDay() {
        return hasMemorialDay;
    }

    public boolean hasRegularEvent() {
        return hasRegularEvent;
    }
}
