package com.dorbefen.locationmanager.scheduler;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

/**
 * One entry of the schedule, as text such as "1-7 09:00-17:00" or "2,4,6 08:30-12:00": the days
 * of the week (Calendar.DAY_OF_WEEK numbers, 1 = Sunday), single or as ranges, then the time of
 * day that tracking starts and the time it stops on those days.
 */
public class Schedule {
    public Calendar start;
    public Calendar end;

    private final String text;
    private final Set<Integer> days = new HashSet<>();
    private final int startMinute;
    private final int endMinute;

    public Schedule(String text) {
        this.text = text.trim();
        String[] parts = this.text.split("\\s+");
        for (String day : parts[0].split(",")) {
            String[] range = day.split("-");
            int last = Integer.parseInt(range[range.length - 1]);
            for (int d = Integer.parseInt(range[0]); d <= last; d++) {
                days.add(d);
            }
        }
        String[] times = parts[1].split("-");
        startMinute = minuteOfDay(times[0]);
        endMinute = minuteOfDay(times[1]);
    }

    private static int minuteOfDay(String time) {
        String[] hourMinute = time.split(":");
        return Integer.parseInt(hourMinute[0]) * 60 + Integer.parseInt(hourMinute[1]);
    }

    private static Calendar atMinute(Calendar date, int minute) {
        Calendar calendar = (Calendar) date.clone();
        calendar.set(Calendar.HOUR_OF_DAY, minute / 60);
        calendar.set(Calendar.MINUTE, minute % 60);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    public boolean hasDay(int dayOfWeek) {
        return days.contains(dayOfWeek);
    }

    /** Sets start and end to the given day at this entry's times. */
    public void applyDate(Calendar date) {
        start = atMinute(date, startMinute);
        end = atMinute(date, endMinute);
    }

    @Override
    public String toString() {
        return text;
    }
}
