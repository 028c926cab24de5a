package ralneto.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static ralneto.timetable.DepartureTableTest.hour;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.lang.reflect.Constructor;

import org.junit.Test;

import ralneto.calendar.CzechDate;
import ralneto.support.Line;
import ralneto.support.TimetableRule;
import ralneto.timetable.DepartureTable;

/** A line block of a .jrv file in the encodings that the sample uses, read by readLine. */
public class LineReaderTest {

    private static final int[] BLOCKS = {
        0, 3, 0xAA, 0xBB, 0xCC,          // a block of 3 bytes that skipBlock passes over
        0, 0,                            // the size of the next block, not read by readLine
        2,                               // two segments
        8,                               // segment 0: eight stops, none copied
        1,                               //   stop 1: departs at 0
        2, 0x83,                         //   stop 2, 10dddddd: departs 3 later
        3, 0x61,                         //   stop 3, 01aabbbb: arrives 2 later, departs 1 after
        4, 0xE1, 6,                      //   stop 4, 1110bbbb a: arrives 6 later, departs 1 after
        5, 0x1B, 6, 7,                   //   stops 5 to 7, 00aabbcc: depart 1, 2 and 3 later
        8, 0xF0, 0x04, 0xFF,             //   stop 8, 1111 12-bit x, no y: arrives 4 later
        0x82, 0x42, 0,                   // segment 1: two stops, reversed from segment 0
        0xC2,                            //   110aaaaa: arrives 2 later
        2,                               // two legs
        0, 0, 13,                        // rule 0, segment 0, 13 start times:
        0x01, 0x2C,                      //   absolute 5:00
        0x0B,                            //   two at 30 minutes
        0x20, 20,                        //   three at 20 minutes
        0x10, 0xAF,                      //   two pairs at 10 and 15 minutes
        0x68,                            //   two at 5 and 8 minutes
        0x87,                            //   one 7 minutes later
        0, 1, 1, 0x02, 0x58 };           // rule 0, segment 1: 10:00

    private static Line read() throws Exception {
        byte[] b = new byte[BLOCKS.length];
        for (int i = 0; i < b.length; i++)
            b[i] = (byte) BLOCKS[i];
        Constructor<LineReader> c = LineReader.class.getDeclaredConstructor(InputStream.class);
        c.setAccessible(true);
        LineReader reader = c.newInstance(new ByteArrayInputStream(b));
        reader.skipBlock();
        Line line = reader.readLine("9", false);
        assertEquals(0, reader.available());
        TimetableRule daily = new TimetableRule(new DataInputStream(new ByteArrayInputStream(new byte[] { (byte) 0xF0 })));
        line.filterByDate(new TimetableRule[] { daily }, new CzechDate(26 | 12 << 7 | 17 << 11), false);
        short[] codes = line.mergeStops(null);
        line.setStopNames(codes, new String[] { "a", "b", "c", "d", "e", "f", "g", "h" });
        return line;
    }

    @Test
    public void stopsOffsetsAndStartTimesReadBackInEveryEncoding() throws Exception {
        Line line = read();
        line.computeNextStops((short) 1);
        DepartureTable board = line.buildBoard();
        assertEquals("00 30", hour(board, 5));
        assertEquals("00 20 40", hour(board, 6));
        assertEquals("00 10 25 35 50 55", hour(board, 7));
        assertEquals("03 10", hour(board, 8));
        assertArrayEquals(new String[] { "--:-- 5:00 a", "--:-- 5:03 b", "5:05 5:06 c", "5:12 5:13 d", "--:-- 5:14 e",
            "--:-- 5:16 f", "--:-- 5:19 g", "5:23 --:-- h" }, board.getDeparture(5, 0).describeTimes());

        line.computeNextStops((short) 8);
        board = line.buildBoard();
        assertEquals("smer g", board.getFooter());
        assertArrayEquals(new String[] { "--:-- 10:00 h", "10:02 --:-- g" }, board.getDeparture(10, 0).describeTimes());
    }
}
