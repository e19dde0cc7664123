package com.dorbefen.locationmanager.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;

public class ScheduleTest {
    @Test
    public void daysAreListsAndInclusiveRanges() {
        Schedule week = new Schedule("1-7 09:00-17:00");
        for (int day = Calendar.SUNDAY; day <= Calendar.SATURDAY; day++) {
            assertTrue(week.hasDay(day));
        }
        assertFalse(week.hasDay(0));
        assertFalse(week.hasDay(8));

        Schedule mixed = new Schedule("1,3-5 08:30-12:00");
        assertTrue(mixed.hasDay(Calendar.SUNDAY));
        assertFalse(mixed.hasDay(Calendar.MONDAY));
        assertTrue(mixed.hasDay(Calendar.TUESDAY));
        assertTrue(mixed.hasDay(Calendar.THURSDAY));
        assertFalse(mixed.hasDay(Calendar.FRIDAY));
        assertEquals("1,3-5 08:30-12:00", mixed.toString());
    }

    @Test
    public void applyDateSetsStartAndEndOnThatDay() {
        Schedule schedule = new Schedule("2,4,6 08:30-17:05");
        Calendar date = new GregorianCalendar(2026, Calendar.DECEMBER, 14, 15, 45, 30);
        date.set(Calendar.MILLISECOND, 123);
        long before = date.getTimeInMillis();

        schedule.applyDate(date);

        assertEquals(new GregorianCalendar(2026, Calendar.DECEMBER, 14, 8, 30, 0).getTimeInMillis(),
                schedule.start.getTimeInMillis());
        assertEquals(new GregorianCalendar(2026, Calendar.DECEMBER, 14, 17, 5, 0).getTimeInMillis(),
                schedule.end.getTimeInMillis());
        assertEquals(before, date.getTimeInMillis());
        assertTrue(date.after(schedule.start) && date.before(schedule.end));
    }
}
