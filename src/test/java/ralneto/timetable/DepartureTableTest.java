/*
 * Builds a DepartureTable from hand-made trips and checks how it sorts their times into hour rows
 * and slots.
 */
package ralneto.timetable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import ralneto.support.Trip;

public class DepartureTableTest {

    /** The minutes of one hour row of a board, as shown. */
    public static String hour(DepartureTable board, int hour) {
        StringBuilder row = new StringBuilder();
        for (int col = 0; col < board.getSlotCount(); col++)
            row.append(board.formatMinute(hour, col)).append(' ');
        return row.toString().trim();
    }

    @Test
    public void eachHourRowHoldsItsDeparturesInOrderOfMinutes() {
        // Start times plus the stop's offset 5: 10:10 and 9:05; 10:00, 10:20 and 24:00.
        Trip a = new Trip(null, new short[] { 605, 540 }, 5, 9, false);
        Trip b = new Trip(null, new short[] { 595, 615, 1435 }, 5, 9, false);
        // Trips of the previous day keep only what passes midnight: nothing here.
        Trip none = new Trip(null, new short[] { 100 }, 5, 9, true);
        // The null entry and the previous day's trip add nothing, and 24:00 lands in no row, so
        // four departures remain: 9:05, 10:00, 10:10 and 10:20.
        DepartureTable board = new DepartureTable("31", "Radnice", "směr Nemocnice", new Trip[] { a, null, b, none });

        // The slot count matches the fullest row, hour 10 with three departures, so shorter rows
        // leave their later slots empty.
        assertEquals(3, board.getSlotCount());
        assertEquals("05", hour(board, 9));
        assertEquals("00 10 20", hour(board, 10));
        assertEquals("", hour(board, 23));
        assertEquals(4, board.getCount());
        // getMinutes counts from midnight: slot 0 of hour 10 is 600, for 10:00, and slot 1 is 610.
        assertEquals(600, board.getDeparture(10, 0).getMinutes());
        assertEquals(610, board.getDeparture(10, 1).getMinutes());
        assertFalse(board.hasDeparture(9, 1));
        // The footer drops the háček given to the constructor, so směr comes back as smer.
        assertEquals("smer Nemocnice", board.getFooter());

        DepartureTable empty = new DepartureTable("32", "Radnice", "směr Školní", new Trip[] { null, none });
        assertEquals(0, empty.getCount());
        assertEquals(0, empty.getSlotCount());
    }
}
