/*
 * Drives the running suite through the shared phone helpers: it sets a date, chooses menu entries
 * and picks stops by typing the start of their names. It then reads the resulting screens by their
 * titles, list entries and named fields. One test builds the board of direct trips between two
 * stops and opens a trip's detail. The other lists the next departures from a stop, pages through
 * them into the next day and checks the alerts for stops with no trip.
 */
package ralneto.support;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static ralneto.support.Phone.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.Test;

/** "Spoje" between two stops and "Odjezdy" from a stop. */
public class ConnectionJobsIT {

    /** Chooses a stop of the current list by the keys that type the start of its name. */
    private static Displayable stop(int... digits) {
        // The digits type the start of the stop name as the keypad does, and firing selects the
        // matched entry; the screen shown next is returned.
        keys(digits);
        return fire();
    }

    /** "Odjezdy" from the menu at a time of day: the list of all stops. */
    private static Displayable departuresAt(int hour, int minute) {
        Form form = (Form) choose(2);
        ((DateField) form.get(0)).setDate(date(1, 1, 1970, hour, minute));
        return go("Odjezdy");
    }

    @Test
    public void connectionsBoardHoldsTheDirectTripsOfEveryLineBetweenTwoStops() {
        start();
        setDate(17, 12, 2026);
        assertEquals("Spoje ze zastavky", title(choose(1)));
        assertEquals("Spoje do zastavky", title(stop('4', '5')));
        Displayable board = stop('7', '2');
        Object table = field(board, "table");
        assertEquals("do Radnice", call(table, "getFooter"));
        assertEquals("00 30", call(table, "formatMinute", 5, 0) + " " + call(table, "formatMinute", 5, 1));
        assertEquals("31 (+0:05)", call(table, "describeDeparture", 6, 0));
        assertEquals("32 (+0:08)", call(table, "describeDeparture", 6, 1));

        toHour(6);
        keys(RIGHT);
        Displayable detail = fire();
        assertEquals("32 - detail spoje", title(detail));
        assertArrayEquals(new String[] { "--:-- 6:15 Hlavni nadrazi", "--:-- 6:19 Divadlo", "--:-- 6:23 Radnice",
            "6:26 6:26 Skolni", "6:32 --:-- Koupaliste" }, entries(detail));

        go("Hlavni obrazovka");
        choose(1);
        stop('5', '6', '8');
        assertEquals("Mezi zastavkami Koupaliste a Lazne nejede dne 17.12.2026 zadny spoj.",
            ((Alert) stop('5', '2', '9')).getString());
        assertTrue(dismiss() instanceof List);
    }

    @Test
    public void departuresListTheNextTripOfEachLineAndDirectionAndGoOnTheNextDay() {
        start();
        setDate(19, 12, 2026);
        assertEquals("Odjezdy ze zastavky", title(departuresAt(10, 0)));
        Displayable departures = stop('6', '3', '6');
        assertEquals("(10:00) Nemocnice", title(departures));
        assertArrayEquals(new String[] { "31 10:13 Sidliste Jih", "31 10:34 Hlavni nadrazi" }, entries(departures));

        press("Dalsi spoj");
        assertEquals("31 11:13 Sidliste Jih", entries(departures)[0]);
        for (int i = 0; i < 10; i++)
            press("Dalsi spoj");
        // Eleven presses go past the last Saturday trip, so the list goes on with the first trip
        // of the next day and shows that date in brackets.
        assertEquals("31 7:13 (20.12.2026) Sidliste Jih", entries(departures)[0]);
        Displayable detail = fire();
        assertEquals("31 - detail spoje", title(detail));
        assertEquals("--:-- 7:00 Hlavni nadrazi", entries(detail)[0]);

        go("Hlavni obrazovka");
        departuresAt(0, 0);
        assertEquals("31 0:03 Sidliste Jih", entries(stop('6', '3', '6'))[0]);

        go("Hlavni obrazovka");
        departuresAt(10, 0);
        assertEquals("Ze zastavky Belidla nejede dne 19.12.2026 zadny spoj.", ((Alert) stop('2', '3', '5')).getString());
        assertTrue(dismiss() instanceof List);
    }
}
