/*
 * Builds a one-segment line by hand, filters it for a Saturday and checks which departure from
 * stop 1 findDeparture returns for several minutes of the day.
 */
package ralneto.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.IOException;

import org.junit.Test;

import ralneto.calendar.CzechDateTest;

public class LineTest {

    /** Stops 0, 1, 2 departing at 0 and 20; workday starts 23:50 and 23:55, weekend start 10:00. */
    private static Line line(boolean useNextDay) throws IOException {
        Segment segment = new Segment(new short[] { 0, 1, 2 }, new short[] { -1, -1, 40 }, new short[] { 0, 20, -1 });
        // Start times are minutes of the day: 1430 is 23:50, 1435 is 23:55 and 600 is 10:00. The
        // first argument is the segment index and the second the rule index.
        Line line = new Line("1", new Segment[] { segment }, new Leg[] {
            new Leg((byte) 0, (short) 0, new short[] { 1430, 1435 }),
            new Leg((byte) 0, (short) 1, new short[] { 600 }) });
        TimetableRule[] rules = { TimetableRuleTest.rule(0xC0), TimetableRuleTest.rule(0xB0) };
        line.filterByDate(rules, CzechDateTest.date(19, 12, 2026), useNextDay); // a Saturday
        line.computeNextStops((short) 1);
        return line;
    }

    @Test
    public void earliestDepartureAtOrAfterTheTimeTakesPastMidnightTripsOfThePreviousDate() throws IOException {
        Line line = line(false);
        // Stop 1 departs 20 minutes after the start, so Friday's 23:50 trip reaches it at 1450,
        // which is 10 minutes past midnight of the Saturday.
        assertEquals(10, line.findDeparture((short) 0, 0, false).getMinutes());
        assertEquals(15, line.findDeparture((short) 12, 0, false).getMinutes());
        assertEquals(620, line.findDeparture((short) 600, 0, false).getMinutes());
        assertNull(line.findDeparture((short) 621, 0, false));
        assertNull(line.findDeparture((short) 0, 0, true));
        assertEquals(620, line(true).findDeparture((short) 0, 0, true).getMinutes());
    }
}
