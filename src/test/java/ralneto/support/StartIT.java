/*
 * Starts the suite once and checks the menu it opens: a title of today's date, the seven entries
 * in their order and a ticker with the data's name and validity.
 */
package ralneto.support;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import javax.microedition.lcdui.List;

import org.junit.Test;

public class StartIT {

    @Test
    public void startOpensTheMenuOfTodayWithTheDataTitleAndValidity() {
        Calendar today = Calendar.getInstance();
        List menu = (List) Phone.start();

        // Calendar.MONTH counts from zero, hence the added one, and the expected title carries no
        // leading zeros.
        assertEquals(today.get(Calendar.DAY_OF_MONTH) + "." + (today.get(Calendar.MONTH) + 1) + "."
            + today.get(Calendar.YEAR), menu.getTitle());
        String[] entries = new String[7];
        for (int i = 0; i < entries.length; i++)
            entries[i] = menu.getString(i);
        assertArrayEquals(new String[] { "Jizdni rady", "Spoje", "Odjezdy", "Zmena data", "Nastaveni", "Ladeni",
            "O programu" }, entries);
        String ticker = menu.getTicker().getString();
        assertTrue(ticker, ticker.contains("data MHD Ukazkov, vzorovy jizdni rad platnost od 1.1.2026 do 31.12.2030."));
    }
}
