/*
 * Immutable pair of a day-of-month number and its DayEventsInfo, both fixed when constructed.
 */
package my.cylavik.calendar;

public class CalendarDay {
    private final int day;
    private final DayEventsInfo eventsInfo;
    
    public CalendarDay(int day, DayEventsInfo eventsInfo) {
        this.day = day;
        this.eventsInfo = eventsInfo;
    }
    
    public int getDay() {
        return day;
    }
    
    public DayEventsInfo getEventsInfo() {
        return eventsInfo;
    }
}
