/*
 * Drives the running MIDlet through the timetable screens with the Phone helpers and checks lists,
 * boards, alerts and trip details. Each test starts the suite anew and sets the search date
 * through the menu, so every test begins on the main menu with the same date. Each navigation step
 * waits for the next screen, and board contents are read by reflection from the board's table
 * field.
 */
package ralneto.support;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static ralneto.support.Phone.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.Before;
import org.junit.Test;

/** "Jizdni rady": line type, line, stop, direction, departure board; trip detail; search in lists. */
public class TimetableJobsIT {

    @Before
    public void startOnAThursday() {
        start();
        // setDate goes through the menu's fourth entry and comes back to the menu, which lineStops
        // and choose(0) need as the current screen.
        setDate(17, 12, 2026);
    }

    /** From the menu: the stop list of a line, by the positions of its type and of the line. */
    private static Displayable lineStops(int type, int line) {
        // Menu entry 0 opens the line types; pick counts DOWN presses from the top, so it expects
        // each list to open on its first entry.
        choose(0);
        pick(type);
        return pick(line);
    }

    /** The minutes of one hour row of a board, as shown. */
    private static String hour(Displayable board, int hour) {
        Object table = field(board, "table");
        StringBuilder row = new StringBuilder();
        // The loop runs over the board's slot count, not the row's, so empty slots give blank text
        // that the trim removes; an hour without departures yields an empty string.
        for (int col = 0; col < (Integer) call(table, "getSlotCount"); col++)
            row.append(call(table, "formatMinute", hour, col)).append(' ');
        return row.toString().trim();
    }

    private static String footer(Displayable board) {
        return (String) call(field(board, "table"), "getFooter");
    }

    @Test
    public void boardOfALineFromAStopOnAWorkdayAndOnAHoliday() {
        choose(0);
        assertArrayEquals(new String[] { "Autobusy", "Tramvaje" }, entries(current()));
        pick(0);
        assertArrayEquals(new String[] { "31", "32", "33", "38" }, entries(current()));
        Displayable stops = pick(0);
        assertArrayEquals(new String[] { "Hlavni nadrazi", "Masarykovo namesti", "Nemocnice", "Radnice",
            "Sidliste Jih" }, entries(stops));
        // The second stop is not a terminus, so a direction list comes before the board.
        Displayable directions = pick(1);
        assertArrayEquals(new String[] { "Radnice", "Hlavni nadrazi" }, entries(directions));
        Displayable board = pick(0);
        assertEquals("31", call(field(board, "table"), "getHeading"));
        assertEquals("smer Radnice", footer(board));
        assertEquals("", hour(board, 4));
        assertEquals("03 33", hour(board, 5));
        assertEquals("03 23 43", hour(board, 6));
        assertEquals("03", hour(board, 12));
        assertEquals("53", hour(board, 23));

        // Returns to the menu first, since setDate chooses the fourth entry of whatever List is
        // current.
        go("Hlavni obrazovka");
        setDate(24, 12, 2026);
        lineStops(0, 0);
        pick(1);
        board = pick(0);
        // With the second date set, the same board shows fewer departures: none at 6 or 23 and one
        // each at 7 and 20.
        assertEquals("", hour(board, 6));
        assertEquals("03", hour(board, 7));
        assertEquals("03", hour(board, 20));
        assertEquals("", hour(board, 23));
    }

    @Test
    public void boardSwitchesItsViewTurnsToTheOtherDirectionAndGoesBack() {
        lineStops(0, 0);
        pick(1);
        Displayable board = pick(0);
        press("Prepnout zobrazeni");
        assertEquals(true, field(board, "inTimetableView"));
        press("Prepnout zobrazeni");
        assertEquals(false, field(board, "inTimetableView"));

        board = go("Opacny smer");
        assertEquals("smer Hlavni nadrazi", footer(board));
        assertEquals("31 41 56", hour(board, 5));
        assertEquals("46", hour(board, 21));

        // Each Zpet steps one screen back, from board to stops, lines and line types, and then to
        // the javax List of the menu.
        assertEquals("Jizdni rad ze zastavky", title(go("Zpet")));
        assertEquals("Vyberte linku", title(go("Zpet")));
        assertEquals("Vyberte typ linky", title(go("Zpet")));
        assertTrue(go("Zpet") instanceof List);

        lineStops(0, 0);
        pick(1);
        pick(0);
        assertTrue(go("Hlavni obrazovka") instanceof List);
    }

    @Test
    public void terminusOpensTheBoardAndAStopWithThreeDirectionsChoosesAgain() {
        lineStops(0, 0);
        // The first stop is where the line starts, so picking it opens the board directly, with no
        // direction list.
        Displayable board = pick(0);
        assertEquals("smer Masarykovo namesti", footer(board));
        assertEquals("00 30", hour(board, 5));
        go("Hlavni obrazovka");

        lineStops(0, 2);
        Displayable directions = pick(3);
        assertArrayEquals(new String[] { "Karlov", "Lazne", "Pivovar" }, entries(directions));
        board = pick(2);
        assertEquals("smer Pivovar", footer(board));
        assertEquals("20", hour(board, 8));
        // For a stop with three directions, Opacny smer asks for the direction again instead of
        // opening a board.
        directions = go("Opacny smer");
        assertArrayEquals(new String[] { "Karlov", "Lazne", "Pivovar" }, entries(directions));
    }

    @Test
    public void lineThatDoesNotGoOnOrDoesNotRunWarns() {
        Displayable stops = lineStops(1, 1);
        // The alert comes instead of the next screen, and dismissing it returns the very list it
        // was raised from.
        assertEquals("Linka z dane zastavky nejede.", ((Alert) pick(0)).getString());
        assertSame(stops, dismiss());

        go("Hlavni obrazovka");
        choose(0);
        Displayable lines = pick(0);
        assertEquals("Linka 38 dne 17.12.2026 nejede.", ((Alert) pick(3)).getString());
        assertSame(lines, dismiss());

        go("Hlavni obrazovka");
        setDate(24, 12, 2026);
        lineStops(0, 1);
        assertEquals("Linka 32 dne 24.12.2026 z dane zastavky nejede.", ((Alert) pick(1)).getString());
    }

    @Test
    public void departureOpensTheTripDetailWithItsRuleAndLinkedDepartures() {
        lineStops(0, 0);
        pick(1);
        Displayable board = pick(0);
        // toHour presses UP 23 times and DOWN 5 times, landing on the first slot of hour 5, which
        // holds the 5:03 departure that hour(board, 5) shows.
        toHour(5);
        Displayable detail = fire();
        assertEquals("31 - detail spoje", title(detail));
        assertArrayEquals(new String[] { "--:-- 5:00 Hlavni nadrazi", "--:-- 5:03 Masarykovo namesti",
            "5:05 5:06 Radnice", "5:12 5:13 Nemocnice", "5:18 --:-- Sidliste Jih" }, entries(detail));
        assertEquals("jede v pracovni dny", ((Alert) go("Jede")).getString());
        assertSame(detail, dismiss());
        assertSame(board, go("Zpet"));

        // Vybrat reopens the detail of the still selected departure; two DOWN presses move to the
        // Radnice row at 5:05, whose linked departures are then listed.
        detail = go("Vybrat");
        keys(DOWN, DOWN);
        Displayable departures = go("Navazujici odjezdy");
        assertEquals("(5:05) Radnice", title(departures));
        assertArrayEquals(new String[] { "31 5:06 Sidliste Jih", "31 5:28 Hlavni nadrazi", "32 6:23 Koupaliste",
            "32 6:49 Hlavni nadrazi" }, entries(departures));
    }

    @Test
    public void typedDigitsAndAnEnteredNameSelectTheFirstMatchingEntry() {
        choose(0);
        Displayable lines = pick(0);
        keys('3', '3');
        assertEquals(2, call(lines, "getSelectedIndex"));
        Displayable stops = fire();
        assertArrayEquals(new String[] { "Karlov", "Lazne", "Lesni hrbitov", "Mlynska",
            "Pivovar", "Tovarni" }, entries(stops));
        keys('6');
        assertEquals(3, call(stops, "getSelectedIndex"));
        ((TextBox) go("Zadat nazev")).setString("Tov");
        // Ok returns to the same list, with the selection moved to the entry matching the entered
        // text, Tovarni at index 5.
        assertSame(stops, go("Ok"));
        assertEquals(5, call(stops, "getSelectedIndex"));

        go("Hlavni obrazovka");
        Displayable all = choose(1);
        keys('9', '4');
        assertEquals(48, call(all, "getSelectedIndex"));
        ((TextBox) go("Zadat nazev")).setString("Vodarna");
        assertSame(all, go("Ok"));
        assertEquals(43, call(all, "getSelectedIndex"));
        String[] names = entries(all);
        assertEquals(49, names.length);
        assertEquals("Vodarna", names[43]);
        assertEquals("Cechova", names[0]);
    }
}
