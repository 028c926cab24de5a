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
public final class TileSetReader extends DataInputStream {

    private TileSetReader (InputStream in) {
        super(in);
    }

    /**
     * Otevře novou čtecí proud pro sadu dlaždic.
     * @param name (relativní) název souboru se zdrojem
     * @return čtecí proud pro sadu segmentů
     * @throws IOException chyba při otevírání proudu
     */
    public static TileSetReader open (String name)
    throws IOException {

        // Otevřít proud
        InputStream in = new Object().getClass().getResourceAsStream(name);
        // A missing resource comes back as null here; it is turned into an IOException so callers
        // see a single failure type.
        if (in == null) {
            throw new IOException("Nelze otevřít soubor " + name);
        }
        return new TileSetReader(in);
    }

    /**
     * Načte sadu dlaždic do paměti.
     * @param tilePtr velikosti jednotlivých ukazatelů
     * @return sada dlaždic načtená ze zdroje
     * @throws IOException chyba vstupu
     */
    public final Line readTileSet (String name, boolean tilePtr)
    throws IOException {

        // Přeskočit velikost
        readShort();

        // Načíst dlaždice
        Segment[] tiles = new Segment[readUnsignedByte()];
        for (int i = 0; i < tiles.length; i++) {

            // Načíst hlavičku dlaždice
            int first = readUnsignedByte();
            // The header byte's high bit marks a tile that reuses stop pointers from an earlier
            // tile. The low 7 bits give the entry count, from 0 to 127.
            boolean copy = (first&0x80) > 0;
            short[] pointers = new short[first&0x7F];
            short[] coordinates = new short[pointers.length];
            short[] lastVisitedStop = new short[pointers.length];

            // Zkopírovat některé údaje hlavičky
            int copied = 0;
            if (copy) {

                // Číst bit řízení
                int ctrl = readUnsignedByte();
                int r = readUnsignedByte();
                if (ctrl == 1) {
                    tiles[r].copyStops(pointers, pointers.length);
                    copied = pointers.length;
                }
                else if (ctrl == 2) {
                    tiles[r].copyStopsReversed(pointers, pointers.length);
                    copied = pointers.length;
                }
                else if ((ctrl&0x40) == 0) {
                    copied = ctrl & 0x3f;
                    tiles[r].copyStops(pointers, copied);
                }
                else {
                    copied = ctrl & 0x3f;
                    tiles[r].copyStopsReversed(pointers, copied);
                }
            }

            // Načíst jednotlivé informace
            int ptr1 = 0;
            boolean firstEntry = true;
            for (int j = 0; j < pointers.length; j++) {

                // Načíst ukazatel stanice
                if (copied-- <= 0) {
                    if (tilePtr) {
                        pointers[j] = (short)readUnsignedShort();
                    }
                    else {
                        pointers[j] = (short)readUnsignedByte();
                    }
                }

                // První záznam nemá řídicí bajt
                int ctrl = 0;
                // The first entry has no control byte. It is decoded as form 0x80 with offset 0,
                // so it has no x and its y equals the running pointer.
                if (firstEntry) {
                    firstEntry = false;
                    ctrl = 0x80;
                }
                else {
                    ctrl = readUnsignedByte();
                }

                // Načíst x - souřadnici
                int x1, y1 = -1;
                // A top pair of 00 packs three entries into one byte. Each 2-bit field is a step
                // of 1 to 3, where 0 means 4, and each step adds to the previous value. For
                // example, 0x1B gives ptr1+1, ptr1+3 and ptr1+6.
                if ((ctrl&0xC0) == 0) {

                    // Úsek na délce
                    if (j+2 >= lastVisitedStop.length) {
                        throw new IllegalArgumentException();
                    }
                    coordinates[j] = -1;
                    lastVisitedStop[j] = (short)((ctrl&0x30)>>4);
                    if (lastVisitedStop[j] == 0) {
                        lastVisitedStop[j] = 4;
                    }
                    lastVisitedStop[j] += ptr1;
                    coordinates[j+1] = -1;

                    // Zastávka na konci úseku
                    lastVisitedStop[j+1] = (short)((ctrl&0x0C)>>2);
                    if (lastVisitedStop[j+1] == 0) {
                        lastVisitedStop[j+1] = 4;
                    }
                    lastVisitedStop[j+1] += lastVisitedStop[j];
                    x1 = -1;
                    y1 = ctrl&0x03;
                    if (y1 == 0) {
                        y1 = 4;
                    }
                    y1 += lastVisitedStop[j+1];
                    if (copied-- <= 0) {
                        if (tilePtr) {
                            pointers[j+1] = (short)readUnsignedShort();
                        }
                        else {
                            pointers[j+1] = (short)readUnsignedByte();
                        }
                    }
                    if (copied-- <= 0) {
                        if (tilePtr) {
                            pointers[j+2] = (short)readUnsignedShort();
                        }
                        else {
                            pointers[j+2] = (short)readUnsignedByte();
                        }
                    }
                    j += 2;
                }
                else if ((ctrl&0xC0) == 0x40) {
                    // Form 01: x is ptr1 plus 0 to 3, and y is x plus 0 to 15.
                    x1 = ptr1 + ((ctrl&0x30)>>4);
                    y1 = x1 + (ctrl&0x0F);
                }
                else if ((ctrl&0xC0) == 0x80) {
                    x1 = -1;
                    y1 = ptr1 + (ctrl&0x3F);
                }
                else if ((ctrl&0xE0) == 0xC0) {
                    // Form 110: x is ptr1 plus 0 to 31, and the entry has no y.
                    x1 = ptr1 + (ctrl&0x1F);
                    y1 = -1;
                }
                else if ((ctrl&0xF0) == 0xE0) {
                    // Form 1110: the next byte is the x offset, and the low nibble is added to x
                    // to give y.
                    y1 = ctrl&0x0F;
                    x1 = ptr1 + readUnsignedByte();
                    y1 += x1;
                }
                else {
                    // Form 1111: a 12-bit x offset follows, then a y byte. 0xFFF and 0xFF mean
                    // absent. A present y is relative to x if x exists, otherwise to ptr1.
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
                coordinates[j] = (short)x1;
                lastVisitedStop[j] = (short)y1;
            }

            // Uložit dlaždici
            tiles[i] = new Segment(pointers, coordinates,lastVisitedStop);
        }

        // Načíst směrovací řádek
        int leg = readUnsignedByte();
        if (leg == 0xFF) {
            leg = readUnsignedShort();
        }
        Leg legs[] = new Leg[leg];
        for (int i = 0; i < legs.length; i++) {
            legs[i] = readFrame();
        }

        // Vytvořit linku
        Line line = new Line(name, tiles, legs);
        return line;
    }

    /**
     * Přeskočí blok dat.
     * @throws IOException chyba vstupu
     */
    public final void skipBlock()
    throws IOException {

        // Přeskočit velikost bloku
        int count = readUnsignedShort();
        // The early return is required because the do-while would otherwise start counting down
        // from -1.
        if (count == 0) {
            return;
        }

        // Přeskočit bytovou sekvenci
        do {
            read();
        } while (--count != 0);
    }

    /**
     * Přečte následující informaci o rámci výkresu.
     * @return údaje o rámci výkresu
     * @throws IOException chyba vstupu
     */
    private Leg readFrame ()
    throws IOException {

        // Načíst základní údaje hlavičky
        int xOffset = readUnsignedByte();
        int wOffset = readUnsignedByte();
        // The high bit of the second byte is bit 8 of xOffset, giving a range of 0 to 511. The low
        // 7 bits give the tile index.
        if ((wOffset&0x80) != 0) {
            xOffset |= 0x100;
        }
        int tile = wOffset & 0x7F;
        int stops = readUnsignedByte();
        if (stops == 0xFF) {
            stops = readUnsignedShort();
        }

        // Načíst souřadnice zastávek
        short[] stopCoordinates = new short[stops];
        int ptr = 0;
        for (int i = 0; i < stopCoordinates.length; ++i) {

            // Načíst řídící bajt
            int ctrl = readUnsignedByte();

            // Jednotlivé zastávky
            if ((ctrl&0x80) != 0) {
                ptr += ctrl & 0x7F;
                stopCoordinates[i] = (short)ptr;
            }

            // Střídavý vzorec
            else if ((ctrl&0x40) != 0) {
                int k = (ctrl&0x38)>>3;
                if (k == 0) {
                    k = 8;
                }
                int t = ptr + k;
                stopCoordinates[i] = (short)t;
                ++i;
                k = ctrl&0x07;
                if (k == 0) {
                    k = 8;
                }
                t += k;
                stopCoordinates[i] = (short)t;
                ptr = t;
            }

            // Rovnoměrný vzorek
            else if ((ctrl&0x20) != 0) {
                int count = ctrl&0x1F;
                count += 3;
                int t = readUnsignedByte();
                if (t == 0) {
                    t = 256;
                }
                for (int j = 0; j < count; ++j) {
                    ptr += t;
                    stopCoordinates[i] = (short)ptr;
                    ++i;
                }
                --i;
            }

            // Freqvenční vzorek
            else if ((ctrl&0x10) != 0) {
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
                    t = ptr + t1;
                    stopCoordinates[i] = (short)t;
                    ++i;
                    t += t2;
                    stopCoordinates[i] = (short)t;
                    ++i;
                    ptr = t;
                }
                --i;
            }

            // Fixní vzorek
            else if ((ctrl&0x08) != 0) {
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
                ptr += t;
                stopCoordinates[i] = (short)ptr;
                ++i;
                ptr += t;
                stopCoordinates[i] = (short)ptr;
            }

            // Ukazatel stanice
            else {
                // Form 0000xxxx: an absolute 12-bit value, so ptr is set rather than advanced.
                ptr = ctrl<<8;
                ptr |= readUnsignedByte();
                stopCoordinates[i] = (short)ptr;
            }
        }

        // Vytvořit rámec
        Leg frame = new Leg((byte)tile, (short)xOffset,
                            stopCoordinates);
        return frame;
    }
}
