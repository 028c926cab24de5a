/*
 * Builds TimetableRule objects from raw bytes and checks on which days they let a trip run and how
 * toString words them. evaluate takes a date and a result passed in from earlier rules.
 */
package ralneto.support;

import static org.junit.Assert.assertEquals;
import static ralneto.calendar.CzechDateTest.date;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import org.junit.Test;

/** Calendar rules in the bytes of the .jrj file, as the sample's rules are written. */
public class TimetableRuleTest {

    static TimetableRule rule(int... bytes) throws IOException {
        // Each int is cast to byte, so values above 127 such as 0xF0 are stored as negative bytes
        // yet keep their bit pattern for the stream.
        byte[] b = new byte[bytes.length];
        for (int i = 0; i < b.length; i++)
            b[i] = (byte) bytes[i];
        return new TimetableRule(new DataInputStream(new ByteArrayInputStream(b)));
    }

    static int[] packed(int day, int month, int year) {
        // Packs a date into 16 bits: years since 2000 in the low seven bits, month from bit 7, day
        // from bit 11; 24.12.2026 gives 26 | 1536 | 49152 = 50714, split into the bytes 198 and
        // 26.
        int p = (year - 2000) | month << 7 | day << 11;
        return new int[] { p >> 8, p & 0xFF };
    }

    /** The days from 17.12.2026 (Thursday) to 27.12.2026 on which the rule lets a trip run. */
    static String days(TimetableRule rule) {
        StringBuilder b = new StringBuilder();
        // Each evaluation starts from false, so an x means the rule itself lets the trip run on
        // that day.
        for (int day = 17; day <= 27; day++)
            b.append(rule.evaluate(date(day, 12, 2026), false) ? "x" : ".");
        return b.toString();
    }

    @Test
    public void dayTypeFlagsMatchTheirDays() throws IOException {
        //                                              17 ...   24 Christmas Eve, 25, 26 holidays
        assertEquals("xxxxxxxxxxx", days(rule(0xF0)));
        assertEquals("xx..xxx....", days(rule(0xC0)));
        assertEquals("..xx...xxxx", days(rule(0xB0)));
        assertEquals("jede denně", rule(0xF0).toString());
        assertEquals("jede v sobotu neděli a státem uznaný svátek", rule(0xB0).toString());
    }

    @Test
    public void aChainedRuleOverridesTheEarlierResult() throws IOException {
        int[] d = packed(24, 12, 2026);
        TimetableRule rule = rule(0xF1, 0x76, d[0], d[1], d[0], d[1]);
        // Only the eighth mark, for the 24th, is a dot: the chained part turns the earlier daily
        // result off on that date alone.
        assertEquals("xxxxxxx.xxx", days(rule));
        assertEquals("jede denně, nejede 24.12.2026", rule.toString());
        // A rule that does not match passes on the value it was given.
        assertEquals(true, rule(0x20).evaluate(date(17, 12, 2026), true));
        // Given true, the same rule answers false on the 19th, so there its result comes from the
        // date, not from the passed value.
        assertEquals(false, rule(0x20).evaluate(date(19, 12, 2026), true));
    }

    @Test
    public void dayMaskWeekParityAndDateRangeNarrowTheDays() throws IOException {
        TimetableRule fridays = rule(0x88, 0x10);
        assertEquals(".x......x..", days(fridays));
        assertEquals("jede v [ PA ]", fridays.toString());

        TimetableRule oddWeeks = rule(0x00, 0xC0, 0x02); // week 51 odd, week 52 even
        assertEquals("xx.........", days(oddWeeks));
        assertEquals("jede v lichých týdnech v pracovní dny", oddWeeks.toString());
        assertEquals("....xxxxxxx", days(rule(0x00, 0xF0, 0x01)));
        assertEquals("jede v sudých týdnech denně", rule(0x00, 0xF0, 0x01).toString());

        int[] from = packed(1, 7, 2026), to = packed(31, 8, 2026);
        TimetableRule summer = rule(0xF6, from[0], from[1], to[0], to[1]);
        // Both ends of the range count: the first and last days run, while the days just outside
        // do not.
        assertEquals(false, summer.evaluate(date(30, 6, 2026), false));
        assertEquals(true, summer.evaluate(date(1, 7, 2026), false));
        assertEquals(true, summer.evaluate(date(31, 8, 2026), false));
        assertEquals(false, summer.evaluate(date(1, 9, 2026), false));
        assertEquals("jede od 1.7.2026 do 31.8.2026", summer.toString());
    }
}
