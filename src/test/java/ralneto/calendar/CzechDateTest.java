/*
 * Checks packed dates of 2026 and 2027 against fixed expectations. Each date must have exactly one
 * day type, with holidays winning over weekdays and Saturdays, and week parity must follow the
 * week number across a year end. Dates must also print, step and compare correctly, including
 * stepping in a zone with the Czech daylight saving changes while the clock reads 0:30.
 */
package ralneto.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.Date;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.Test;

public class CzechDateTest {

    /** A date packed as the timetable files hold it. */
    public static CzechDate date(int day, int month, int year) {
        // Year minus 2000 sits in the low 7 bits, the month from bit 7 and the day from bit 11, so
        // 17.12.2026 packs as 26 | 1536 | 34816 = 36378.
        return new CzechDate((year - 2000) | month << 7 | day << 11);
    }

    private static String type(CzechDate d) {
        // Joining the three flags shows overlaps and gaps: a date that is both a workday and a
        // holiday would give "WH", and one with no type an empty string.
        return (d.isWorkday() ? "W" : "") + (d.isSaturday() ? "S" : "") + (d.isSundayOrHoliday() ? "H" : "");
    }

    @Test
    public void everyDateHasOneDayTypeWithHolidaysBeforeWeekdays() {
        assertEquals("W", type(date(17, 12, 2026)));
        assertEquals("S", type(date(19, 12, 2026)));
        assertEquals("H", type(date(20, 12, 2026)));
        assertEquals("H", type(date(6, 4, 2026)));   // Easter Monday
        assertEquals("H", type(date(3, 4, 2026)));   // Good Friday
        assertEquals("W", type(date(10, 4, 2026)));  // the Friday after
        assertEquals("H", type(date(28, 10, 2026))); // a fixed holiday on a Wednesday
        assertEquals("H", type(date(26, 12, 2026))); // a fixed holiday on a Saturday
    }

    @Test
    public void weekParityFollowsTheWeekOfTheYear() {
        assertTrue(date(17, 12, 2026).isOddWeek());  // week 51
        assertFalse(date(24, 12, 2026).isOddWeek()); // week 52
        assertTrue(date(1, 1, 2027).isOddWeek());    // a Friday: the last week (53) of 2026
        // Week 53 and week 1 are both odd, so two weeks in a row can share a parity.
        assertTrue(date(4, 1, 2027).isOddWeek());    // week 1
    }

    @Test
    public void packedDatesReadBackAndStepOverMonthsAndYears() {
        assertEquals("31.12.2030", date(31, 12, 2030).toString());
        assertEquals("1.1.2027", date(31, 12, 2026).nextDay().toString());
        assertEquals("28.2.2026", date(1, 3, 2026).previousDay().toString());
        assertEquals(-1, date(31, 12, 2026).compareTo(date(1, 1, 2027)));
        assertEquals(1, date(2, 1, 2026).compareTo(date(1, 1, 2026)));
        assertEquals(0, date(5, 5, 2026).compareTo(date(5, 5, 2026)));
    }

    @Test
    public void stepsOverDaylightSavingChangesShortlyAfterMidnight() {
        // A zone with the Czech changes (29.3.2026 and 25.10.2026) in which it is now 0:30.
        long now = System.currentTimeMillis();
        // Picks the raw offset that makes local time 0:30 now. At 22:00 UTC, (1800000 - 79200000 +
        // 86400000) % 86400000 = 9000000, that is +2:30.
        int raw = (int) ((1800000 - now % 86400000 + 86400000) % 86400000);
        if (raw > 43200000)
            raw -= 86400000;
        SimpleTimeZone zone = new SimpleTimeZone(raw, "test", Calendar.MARCH, -1, Calendar.SUNDAY, 7200000,
                Calendar.OCTOBER, -1, Calendar.SUNDAY, 10800000);
        // In daylight time the zone runs an hour ahead of its raw offset, so an hour is taken off
        // to keep the local time at 0:30.
        if (zone.inDaylightTime(new Date(now)))
            zone.setRawOffset(raw - 3600000);
        TimeZone before = TimeZone.getDefault();
        TimeZone.setDefault(zone);
        try {
            // 25.10 lasts 25 hours and 29.3 only 23. From just after midnight, a fixed 24-hour
            // step would stay on 25.10 or land on 28.3.
            assertEquals("26.10.2026", date(25, 10, 2026).nextDay().toString());
            assertEquals("29.3.2026", date(30, 3, 2026).previousDay().toString());
        } finally {
            TimeZone.setDefault(before);
        }
    }
}
