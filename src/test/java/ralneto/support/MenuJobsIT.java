/*
 * Each test starts the suite afresh and walks one entry of the main menu by its index: date
 * change, settings, debug information, about text, line map and navigation menu. The assertions
 * check what each screen shows and which screen the back, save and exit commands lead to. They
 * also check that saved settings survive an exit and a restart from the launcher.
 */
package ralneto.support;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static ralneto.support.Phone.*;

import java.util.Calendar;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.Before;
import org.junit.Test;

/** Date change, settings, debug, about, line map, navigation menu and exit. */
public class MenuJobsIT {

    private List menu;

    @Before
    public void startTheSuite() {
        menu = (List) start();
    }

    private static String text(Form form, int item) {
        return ((StringItem) form.get(item)).getText();
    }

    private static String[] strings(List list) {
        String[] s = new String[list.size()];
        for (int i = 0; i < s.length; i++)
            s[i] = list.getString(i);
        return s;
    }

    /** The clock as the settings preview it, this many hours ahead. */
    private static String clock(int hours) {
        // The hour is not padded but the minute is, so an hour ahead of 8:05 reads "(9:05) ".
        Calendar c = Calendar.getInstance();
        c.add(Calendar.HOUR_OF_DAY, hours);
        return "(" + c.get(Calendar.HOUR_OF_DAY) + ":" + (c.get(Calendar.MINUTE) < 10 ? "0" : "") + c.get(Calendar.MINUTE) + ") ";
    }

    @Test
    public void aDateWithinTheValidityBecomesTheMenuTitleAndOneOutsideWarns() {
        setDate(24, 12, 2026);
        assertEquals("24.12.2026", menu.getTitle());

        Form form = (Form) choose(3);
        ((DateField) form.get(0)).setDate(date(1, 1, 2031, 12, 0));
        assertEquals("Zadane datum 1.1.2031 je mimo platnost jizdniho radu od 1.1.2026 do 31.12.2030.",
            ((Alert) go("Ok")).getString());
        // Dismissing the warning returns to the same form, and the menu title keeps the earlier
        // date.
        assertSame(form, dismiss());
        assertEquals("24.12.2026", menu.getTitle());
    }

    @Test
    public void savedSettingsApplyAtOnceAndAtTheNextStart() {
        Form settings = (Form) choose(4);
        ((ChoiceGroup) settings.get(0)).setSelectedIndex(2, true);
        ((ChoiceGroup) settings.get(1)).setSelectedIndex(0, true);
        ChoiceGroup correction = (ChoiceGroup) settings.get(3);
        correction.setSelectedIndex(3, true);
        String before = clock(1);
        correction.notifyStateChanged();
        sync();
        // The minute can turn over between taking the expected clock and building the preview, so
        // either reading is accepted.
        assertTrue(text(settings, 2), text(settings, 2).equals(before) || text(settings, 2).equals(clock(1)));

        assertEquals("Nastavení uloženo.", ((Alert) go("Ulozit")).getString());
        List rebuilt = (List) dismiss();
        // After saving, the rebuilt menu spells its entries with Czech diacritics, and they stay
        // so after the restart.
        assertEquals("Jízdní řády", rebuilt.getString(0));

        go("Ukončit");
        List launcher = (List) current();
        assertEquals("Launcher", launcher.getTitle());
        // Choosing the first launcher entry starts the suite again, and it must read the saved
        // choices back.
        List restarted = (List) choose(0);
        assertEquals("Změna data", restarted.getString(3));
        settings = (Form) choose(4);
        assertEquals(2, ((ChoiceGroup) settings.get(0)).getSelectedIndex());
        assertEquals(0, ((ChoiceGroup) settings.get(1)).getSelectedIndex());
        assertEquals(3, ((ChoiceGroup) settings.get(3)).getSelectedIndex());
    }

    @Test
    public void debugShowsTheSuiteFromItsManifest() {
        Form debug = (Form) choose(5);
        assertEquals("Ladici informace", debug.getTitle());
        assertEquals("MHD v mobilu", text(debug, 4));
        assertEquals("ralneto", text(debug, 5));
        assertEquals("1.0.0", text(debug, 6));
        assertSame(menu, go("Zpet"));
    }

    @Test
    public void aboutShowsTheVersionTheDataAndTheDisclaimer() {
        String about = text((Form) choose(6), 0);
        assertTrue(about, about.startsWith("MHD v mobilu verze 1.0.0, data MHD Ukazkov, vzorovy jizdni rad platnost od "
            + "1.1.2026 do 31.12.2030. Nektere spoje mohou obsahovat vyjimky"));
        assertTrue(about, about.contains("Dopravce ani autor programu nenese zadnou odpovednost"));
        assertSame(menu, go("Zpet"));
    }

    @Test
    public void lineMapPansByKeysAndDraggingAndChangesSizeAroundItsCentre() {
        assertEquals("Mapa linek", menu.getString(7));
        Displayable map = choose(7);
        // Each arrow key pans by a tenth of the screen less 5 pixels. For a width of 240, RIGHT
        // adds 235 / 10 = 23 to offsetX, and two DOWN presses add height / 10 twice.
        int width = map.getWidth() - 5, height = map.getHeight() - 5;
        keys(RIGHT, DOWN, DOWN);
        assertEquals(width / 10, field(map, "offsetX"));
        assertEquals(height / 10 * 2, field(map, "offsetY"));
        display().pointerPressed(100, 100);
        display().pointerDragged(60, 90);
        sync();
        // Dragging the pointer 40 left and 10 up adds 40 and 10 to the offsets.
        int x = width / 10 + 40, y = height / 10 * 2 + 10;
        assertEquals(x, field(map, "offsetX"));
        assertEquals(y, field(map, "offsetY"));

        press("Zmenit velikost");
        assertEquals(640, ((Image) field(map, "image")).getWidth());
        // Doubling the image to 640 keeps the centre of the view in place. With x = 63 and width
        // 235, the new offset is (63 + 117) * 2 - 117 = 243.
        assertEquals((x + width / 2) * 2 - width / 2, field(map, "offsetX"));
        assertEquals((y + height / 2) * 2 - height / 2, field(map, "offsetY"));
        press("Zmenit velikost");
        assertEquals(320, ((Image) field(map, "image")).getWidth());
        // Halving back to 320 undoes the change, (243 + 117) / 2 - 117 = 63, so the offset is x
        // again.
        assertEquals(x, field(map, "offsetX"));

        go("Ukoncit");
        assertEquals("Launcher", current().getTitle());
    }

    @Test
    public void navigationMenuOpensTheTextOfAnEntry() {
        assertEquals("Jak k zastavkam", menu.getString(8));
        List entries = (List) choose(8);
        assertArrayEquals(new String[] { "Hlavni nadrazi", "Koupaliste", "Lazne" }, strings(entries));
        Form file = (Form) choose(1);
        assertEquals("Koupaliste", file.getTitle());
        // The file holds two strings, each shown as one line of the form.
        assertEquals(2, file.size());
        assertEquals("Od zastavky Koupaliste vede ke vchodu chodnik podel reky, pesky asi 3 minuty.", text(file, 0));
        assertEquals("Jak k zastavkam", go("Zpet").getTitle());
        assertSame(menu, go("Zpet"));

        choose(8);
        choose(2);
        // Ukoncit on a file screen leaves the suite for the launcher, as it does from the map.
        go("Ukoncit");
        assertEquals("Launcher", current().getTitle());
    }
}
