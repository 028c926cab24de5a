/*
 * Decodes a compact binary line record from a classpath resource into a Line built of Segments and
 * Legs. open wraps the resource stream. readLine then reads, in order: a skipped size short, a
 * segment count, each segment's header, its stop codes and its control-byte-coded value pairs, and
 * finally a leg count and each leg through readLeg, whose times are delta-coded. A segment may
 * copy stop codes from a segment decoded earlier in the same call, so segments must be decoded in
 * stream order. skipBlock passes over a length-prefixed block without decoding it.
 */
package ralneto.io;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import ralneto.support.Leg;
import ralneto.support.Line;
import ralneto.support.Segment;

/**
 * Čtecí proud pro sadu segmentů.
 * 
 */
public final class LineReader extends DataInputStream {

    /**
     * Private, so instances come only from open, which has already turned a missing resource into
     * an exception.
     */
    private LineReader (InputStream in) {
        super(in);
    }

    /**
     * Otevře nový čtecí proud pro linky.
     * @param name (relativní) název souboru se zdrojem
     * @return čtecí proud pro sadu segmentů
     * @throws IOException chyba při otevírání proudu
     */
    public static LineReader open (String name)
    throws IOException {

        // Otevřít proud
        InputStream in = new Object().getClass().getResourceAsStream(name);
        // getResourceAsStream returns null rather than throwing when the resource is absent, so
        // the null is turned into an IOException here.
        if (in == null) {
            throw new IOException("Nelze otevřít soubor " + name);
        }
        return new LineReader(in);
    }

    /**
     * Načte linku do paměti.
     * @param wideIndex kódy zastávek v 16 bitech
     * @return linka načtená ze zdroje
     * @throws IOException chyba vstupu
     */
    public final Line readLine (String name, boolean wideIndex)
    throws IOException {

        // Přeskočit velikost
        readShort();

        // Načíst úseky
        Segment[] segments = new Segment[readUnsignedByte()];
        for (int i = 0; i < segments.length; i++) {

            // Načíst hlavičku úseku
            int first = readUnsignedByte();
            // The header byte's high bit marks a segment that reuses stop codes from an earlier
            // segment. The low 7 bits give the entry count, from 0 to 127.
            boolean copy = (first&0x80) > 0;
            short[] stopCodes = new short[first&0x7F];
            // The three arrays are parallel: entry j holds a stop code, x (arrival) in endOffsets
            // and y (departure) in startOffsets, with -1 marking an absent value.
            short[] endOffsets = new short[stopCodes.length];
            short[] startOffsets = new short[stopCodes.length];

            // Zkopírovat některé údaje hlavičky
            int copied = 0;
            // A copying segment has two more bytes: a control byte and the index r of the source
            // segment. Only slots below i hold segments, so r must name one decoded earlier.
            if (copy) {

                // Číst bit řízení
                int ctrl = readUnsignedByte();
                int r = readUnsignedByte();
                // Values 1 and 2 copy every entry, forward or reversed. Otherwise bit 0x40 picks
                // the direction and the low 6 bits give how many leading entries to copy; for
                // example, 0x45 copies five entries reversed.
                if (ctrl == 1) {
                    segments[r].copyStops(stopCodes, stopCodes.length);
                    copied = stopCodes.length;
                }
                else if (ctrl == 2) {
                    segments[r].copyStopsReversed(stopCodes, stopCodes.length);
                    copied = stopCodes.length;
                }
                else if ((ctrl&0x40) == 0) {
                    copied = ctrl & 0x3f;
                    segments[r].copyStops(stopCodes, copied);
                }
                else {
                    copied = ctrl & 0x3f;
                    segments[r].copyStopsReversed(stopCodes, copied);
                }
            }

            // Načíst jednotlivé informace
            int ptr1 = 0;
            boolean firstEntry = true;
            for (int j = 0; j < stopCodes.length; j++) {

                // Načíst ukazatel stanice
                if (copied-- <= 0) {
                    if (wideIndex) {
                        stopCodes[j] = (short)readUnsignedShort();
                    }
                    else {
                        stopCodes[j] = (short)readUnsignedByte();
                    }
                }

                // První záznam nemá řídicí bajt
                int ctrl = 0;
                // The first entry has no control byte; 0x80 sends it to the 10xxxxxx form with
                // step 0, giving no arrival and departure 0.
                if (firstEntry) {
                    firstEntry = false;
                    ctrl = 0x80;
                }
                else {
                    ctrl = readUnsignedByte();
                }

                // Načíst příjezd x a odjezd y
                int x1, y1 = -1;
                // Form 00aabbcc fills entries j, j+1 and j+2 from one byte. Each two-bit field is
                // a step of 1 to 3 (0 means 4), added to the previous departure. For example, 0x1B
                // with ptr1 10 gives departures 11, 13 and 16, the last stored by the common store
                // below.
                if ((ctrl&0xC0) == 0) {

                    // Úsek na délce
                    if (j+2 >= startOffsets.length) {
                        throw new IllegalArgumentException();
                    }
                    endOffsets[j] = -1;
                    startOffsets[j] = (short)((ctrl&0x30)>>4);
                    if (startOffsets[j] == 0) {
                        startOffsets[j] = 4;
                    }
                    startOffsets[j] += ptr1;
                    endOffsets[j+1] = -1;

                    // Zastávka na konci úseku
                    startOffsets[j+1] = (short)((ctrl&0x0C)>>2);
                    if (startOffsets[j+1] == 0) {
                        startOffsets[j+1] = 4;
                    }
                    startOffsets[j+1] += startOffsets[j];
                    x1 = -1;
                    y1 = ctrl&0x03;
                    if (y1 == 0) {
                        y1 = 4;
                    }
                    y1 += startOffsets[j+1];
                    // The two extra entries take stop codes the same way, still following the copy
                    // countdown.
                    if (copied-- <= 0) {
                        if (wideIndex) {
                            stopCodes[j+1] = (short)readUnsignedShort();
                        }
                        else {
                            stopCodes[j+1] = (short)readUnsignedByte();
                        }
                    }
                    if (copied-- <= 0) {
                        if (wideIndex) {
                            stopCodes[j+2] = (short)readUnsignedShort();
                        }
                        else {
                            stopCodes[j+2] = (short)readUnsignedByte();
                        }
                    }
                    // Skipping ahead makes the common store below write entry j+2, and the loop
                    // then continues at j+3.
                    j += 2;
                }
                else if ((ctrl&0xC0) == 0x40) {
                    x1 = ptr1 + ((ctrl&0x30)>>4);
                    y1 = x1 + (ctrl&0x0F);
                }
                else if ((ctrl&0xC0) == 0x80) {
                    x1 = -1;
                    y1 = ptr1 + (ctrl&0x3F);
                }
                else if ((ctrl&0xE0) == 0xC0) {
                    x1 = ptr1 + (ctrl&0x1F);
                    y1 = -1;
                }
                else if ((ctrl&0xF0) == 0xE0) {
                    y1 = ctrl&0x0F;
                    x1 = ptr1 + readUnsignedByte();
                    y1 += x1;
                }
                else {
                    x1 = ((ctrl&0x0F)<<8);
                    x1 |= readUnsignedByte();
                    if (x1 == 0x0FFF) {
                        x1 = -1;
                    }
                    y1 = readUnsignedByte();
                    if (y1 == 0xFF) {
                        y1 = -1;
                    }
                    if (x1 >= 0) {
                        x1 += ptr1;
                    }
                    if (y1 >= 0) {
                        if (x1 >= 0) {
                            y1 += x1;
                        }
                        else {
                            y1 += ptr1;
                        }
                    }
                }

                // Konstrukce ukazatele a posun o jedničku
                if (y1 != -1) {
                    ptr1 = y1;
                }

                // Uložit informaci
                endOffsets[j] = (short)x1;
                startOffsets[j] = (short)y1;
            }

            // Uložit úsek
            segments[i] = new Segment(stopCodes, endOffsets,startOffsets);
        }

        // Načíst jízdy
        int legCount = readUnsignedByte();
        // The value 0xFF escapes to a following unsigned short, so counts of 255 or more take
        // three bytes.
        if (legCount == 0xFF) {
            legCount = readUnsignedShort();
        }
        Leg[] legs = new Leg[legCount];
        for (int i = 0; i < legs.length; i++) {
            legs[i] = readLeg();
        }

        // Vytvořit linku
        return new Line(name, segments, legs);
    }

    /**
     * Přeskočí blok dat.
     * @throws IOException chyba vstupu
     */
    public final void skipBlock()
    throws IOException {

        // Přeskočit velikost bloku
        int count = readUnsignedShort();
        // The do-while below reads before it tests, so without this return a zero size would
        // decrement to -1 and keep reading far past the block.
        if (count == 0) {
            return;
        }

        // Přeskočit bytovou sekvenci
        do {
            // The returned value is discarded; each call consumes one byte.
            read();
        } while (--count != 0);
    }

    /**
     * Přečte jízdy následujícího úseku.
     * @return jízdy úseku
     * @throws IOException chyba vstupu
     */
    private Leg readLeg ()
    throws IOException {

        // Načíst základní údaje hlavičky
        int offset = readUnsignedByte();
        int second = readUnsignedByte();
        // The high bit of the second byte is bit 8 of offset, giving a range of 0 to 511. The low
        // 7 bits give the segment index.
        if ((second&0x80) != 0) {
            offset |= 0x100;
        }
        int segmentIndex = second & 0x7F;
        // The time count uses the same 0xFF escape as the leg count.
        int timeCount = readUnsignedByte();
        if (timeCount == 0xFF) {
            timeCount = readUnsignedShort();
        }

        // Načíst časy odjezdů
        short[] times = new short[timeCount];
        // Holds the last decoded time; every form except the absolute one adds steps to it.
        int time = 0;
        for (int i = 0; i < times.length; ++i) {

            // Načíst řídící bajt
            int ctrl = readUnsignedByte();

            // Jednotlivé časy
            if ((ctrl&0x80) != 0) {
                // Form 1xxxxxxx: one time, 0 to 127 after the previous one.
                time += ctrl & 0x7F;
                times[i] = (short)time;
            }

            // Střídavý vzorec
            else if ((ctrl&0x40) != 0) {
                // Form 01aaabbb: two times with steps of 1 to 8 (0 means 8). For example, 0x4A
                // after time 100 gives 101 and 103.
                int k = (ctrl&0x38)>>3;
                if (k == 0) {
                    k = 8;
                }
                int t = time + k;
                times[i] = (short)t;
                // This extra increment, plus the loop's own, moves past both written slots.
                ++i;
                k = ctrl&0x07;
                if (k == 0) {
                    k = 8;
                }
                t += k;
                times[i] = (short)t;
                time = t;
            }

            // Rovnoměrný vzorek
            else if ((ctrl&0x20) != 0) {
                // Form 001ccccc: count+3 times (3 to 34) at an equal step read from the next byte,
                // where 0 means 256. For example, 0x20 with byte 5 after 100 gives 105, 110 and
                // 115.
                int count = ctrl&0x1F;
                count += 3;
                int t = readUnsignedByte();
                if (t == 0) {
                    t = 256;
                }
                for (int j = 0; j < count; ++j) {
                    time += t;
                    times[i] = (short)time;
                    ++i;
                }
                // The inner loop leaves i one past the last written slot; stepping back lets the
                // outer increment land on the next free slot.
                --i;
            }

            // Freqvenční vzorek
            else if ((ctrl&0x10) != 0) {
                // Form 0001cccc: count+2 pairs (2 to 17) with alternating steps from the next
                // byte's nibbles, where 0 means 16, writing two times per pair. For example, 0x10
                // with byte 0x23 after 100 gives 102, 105, 107 and 110.
                int count = ctrl&0x0F;
                count += 2;
                int t = readUnsignedByte();
                int t1 = (t&0xF0)>>4;
                if (t1 == 0) {
                    t1 = 16;
                }
                int t2 = t&0x0F;
                if (t2 == 0) {
                    t2 = 16;
                }
                for (int j = 0; j < count; ++j) {
                    t = time + t1;
                    times[i] = (short)t;
                    ++i;
                    t += t2;
                    times[i] = (short)t;
                    ++i;
                    time = t;
                }
                --i;
            }

            // Fixní vzorek
            else if ((ctrl&0x08) != 0) {
                // Form 00001xxx: two times at a fixed step chosen by the control value, from 10
                // for 8 up to 60 for 14. The value 15 adds a step of 0 and prints a message to
                // standard error.
                int t = 0;
                switch (ctrl) {
                    case 8:
                        t = 10;
                        break;
                    case 9:
                        t = 15;
                        break;
                    case 10:
                        t = 20;
                        break;
                    case 11:
                        t = 30;
                        break;
                    case 12:
                        t = 35;
                        break;
                    case 13:
                        t = 45;
                        break;
                    case 14:
                        t = 60;
                        break;
                    default:
                        System.err.println("Rezervovano");
                        break;
                }
                time += t;
                times[i] = (short)time;
                ++i;
                time += t;
                times[i] = (short)time;
            }

            // Absolutní čas
            else {
                // Form 0000xxxx: an absolute 12-bit value, so time is set rather than advanced.
                time = ctrl<<8;
                // For example, bytes 01 2C set time to 300.
                time |= readUnsignedByte();
                times[i] = (short)time;
            }
        }

        // Vytvořit jízdy
        return new Leg((byte)segmentIndex, (short)offset,
                            times);
    }
}
