package ralneto.support;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.StringItem;

import ralneto.calendar.CzechDate;
import ralneto.io.ResourceReader;
import ralneto.io.TextReader;
import ralneto.io.LineReader;

/**
 * The data version that is used currently, as installed.
 * It provides the filenames for the time tables, station names
 * and lines.
 */

public final class Timetable {

  /** The path of the stop names file. */
  private String namesPath;

  /** The path of the titles file. */
  private String titlesPath;

  /** The path prefix of the line name files, one per variant. */
  private String linesPath;

  /** The path prefix of the line data files, one per variant. */
  private String groupsPath;

  /** The path of the calendar rules file. */
  private String calendarsPath;

  /** The first day that the Timetable is valid for. */
  private CzechDate validFrom;

  /** The last day that the Timetable is valid for. */
  private CzechDate validTo;

  /** The overall title of this Timetable. */
  private String title;

  /** Stop indexes are stored in 16 bits instead of 8. */
  private boolean wideIndex;

  /** The number of variants (line files) that are available. */
  private int variantCount;

  /** Open the index of the installed data version.
   * Load only the header and leave the rest on file.
   */
  public Timetable () throws IOException {
    String base;

    // Load the index from the data file.
    TextReader in;
    in = TextReader.open ("/data/jr");
    byte[] format = new byte[3];
    in.readFully (format);
    // The header must start with the bytes J, R, 2. Anything else is rejected.
    if ((format[0] != 'J') || (format[1] != 'R') || (format[2] != '2'))
        throw new IOException ("Neplatná verze dat");

    validFrom = new CzechDate (in.readUnsignedShort ());
    validTo = new CzechDate (in.readUnsignedShort ());
    // Only the byte value 1 selects 16-bit stop indexes.
    wideIndex = (in.readByte () == 1);
    variantCount = in.readUnsignedByte ();
    title = in.readString (null);
    base = in.readString (null);
    in.close ();

    // All files share the base name with their own suffix. Line and group files also get the
    // variant number appended, e.g. base + ".jrv0".
    namesPath = "/data/" + base + ".jrz";
    titlesPath = "/data/" + base + ".jrt";
    linesPath = "/data/" + base + ".jrl";
    groupsPath = "/data/" + base + ".jrv";
    calendarsPath = "/data/" + base + ".jrj";

    // With more than one variant, the count from the first byte of the titles file overrides the
    // header value.
    if (variantCount > 1) {
      DataInputStream io = TextReader.open (titlesPath);
      variantCount = io.readUnsignedByte ();
      io.close ();
    }
  }

  /**
   * Check whether a day lies in the validity range of the timetable.
   * 
   * @param day The day to check.
   * @result true if 'day' is usable, false if not.
   */
  public final boolean isValidOn (CzechDate day) {
    if (day.compareTo (validFrom) < 0) return false;
    if (day.compareTo (validTo) > 0) return false;
    return true;
  }

  /** Return the last valid date in text form. */
  public final String getValidToText () {
    return validTo.toString ();
  }

  /** Return the first valid date in text form. */
  public final String getValidFromText () {
    return validFrom.toString ();
  }

  /** Get the overall title of the time table. */
  public final String getTitle () {
    return title;
  }

  /** Load the calendar rules. */
  public final TimetableRule[] loadCalendars () throws IOException {
    DataInputStream io = ResourceReader.open (calendarsPath);
    int len = io.readUnsignedShort ();
    TimetableRule[] rules = new TimetableRule[len];
    for (int i = 0; i < len; i++)
      rules[i] = new TimetableRule (io);
    io.close ();
    return rules;
  }

  /** Load the line names of one variant. */
  public final String[] loadLineNames (int iVariant) throws IOException {
    TextReader in = TextReader.open (linesPath + iVariant);
    int len = in.readUnsignedByte ();
    String[] strings = new String[len];
    for (int i = 0; i < len; i++)
      strings[i] = in.readString (null);
    in.close ();
    return strings;
  }

  /** Load the names of the given stops.
   *
   * @param stopCodes Sorted stop codes, or null.
   * @result The names in the order of the codes, or null.
   */
  public final String[] loadStopNames (short[] stopCodes) throws IOException {
    if (stopCodes == null) return null;
    TextReader in = TextReader.open (namesPath);
    int count;
    if (wideIndex) count = in.readUnsignedShort ();
    else count = in.readUnsignedByte ();
    String[] titles = new String[stopCodes.length];
    String current = null;
    // The name index i is the stop code. Since each name depends on the one before, every entry
    // must be read in order, even unused ones.
    for (int i = 0; i < count; i++) {
      // Each name is read relative to the previous one.
      current = in.readString (current);

      // Compare each of the stop codes that are of interest in this case.
      int j = 0;
      // Stops at the first matching code. stopCodes is expected sorted, so an equal code can only
      // follow directly.
      while (j < stopCodes.length) {
        if (i != stopCodes[j]) {
          j++;
          continue;
        }
        // Save the title for the stop; an adjacent duplicate
        // code gets the same name.
        titles[j] = current;

        if ((j + 1 < stopCodes.length) && (i == stopCodes[j + 1]))
          titles[j + 1] = titles[j]; // duplicate the object
        break;
      }
    }
    in.close ();
    return titles;
  }

  /** Load a Line along with its full timetable data.
   *
   * @param iLine Variant number in the high bits, line index
   *  in the low 8 bits.
   * @param title The name to give to the line.
   * @param gauge Item to display the reading progress.
   *
   * @result The Line, or null if the index is not found.
   *  It is not filtered for specific dates, yet.
   */
  public final Line loadLine (int iLine, String title, StringItem gauge) throws IOException {
    try {
      // Example: iLine 0x203 selects variant 2, line 3.
      int iVariant = iLine >> 8;
      iLine &= 255;
      Line line = null;
      LineReader groupIO = LineReader.open (groupsPath + iVariant);
      int len = groupIO.readUnsignedByte ();
      for (int i = 0; i < len; i++) {
        gauge.setText ("" + i);
        if (i == iLine) {
          line = groupIO.readLine (title, wideIndex);
          break;
        }
        // Lines before the wanted one must be skipped in sequence.
        groupIO.skipBlock ();
      }
      groupIO.close ();
      // Null when iLine is not below the line count of the file.
      return line;
    } catch (Throwable err) {
      // rethrow always throws. The throw only lets the method end without a return.
      throw rethrow (err);
    }
  }

  /** Find lines that connect two given stations.
   *
   * @param from Code of the station that has to appear before 'to'.
   * @param to Station stop code that has to appear.
   * @param calendars The calendar rules.
   * @param date The date to filter the lines by.
   * @param item Item to display progress.
   */
  public final Line[] findLinesBetween (short from, short to,
      TimetableRule[] calendars, CzechDate date, StringItem item) throws IOException {
    try {
      Vector lines = new Vector ();
      for (int iVariant = 0; iVariant < variantCount; iVariant++) {
        String[] labels = loadLineNames (iVariant);
        LineReader io = LineReader.open (groupsPath + iVariant);
        int qLine = io.readUnsignedByte ();

        for (int iLine = 0; iLine < qLine; iLine++) {
          item.setText (labels [iLine]);

          try {
            Line line = io.readLine (labels[iLine], wideIndex);
            // useNextDay is false, so runsOnNextDate stays all false for these lines.
            line.filterByDate (calendars, date, false);
            if (line.passesBetween (from, to)) lines.addElement (line);
          }

          catch (Exception e) {
            // A failure in one line is reported with that line's name only. The original exception
            // text is dropped.
            io.close ();
            throw new RuntimeException ("Chyba v lince " + labels[iLine]);
          }
        }
        io.close ();
      }

      Line[] l = new Line[lines.size ()];
      lines.copyInto (l);
      return l;
    } catch (Throwable err) {
      throw rethrow (err);
    }
  }

  /** Find all lines that depart from a certain station.
   *
   * @param from Code of the station.
   * @param calendars The calendar rules.
   * @param date The date to filter the lines by.
   * @param item Item to display progress.
   */
  public final Line[] findLinesFrom (short from,
      TimetableRule[] calendars, CzechDate date, StringItem item) throws IOException {
    try {
      Vector lines = new Vector ();
      int qLine;
      for (int iVariant = 0; iVariant < variantCount; iVariant++) {
        String[] labels = loadLineNames (iVariant);
        LineReader io = LineReader.open (groupsPath + iVariant);
        qLine = io.readUnsignedByte ();

        for (int iLine = 0; iLine < qLine; iLine++) {
          item.setText (labels [iLine]);
          Line line = io.readLine (labels[iLine], wideIndex);
          // useNextDay is true so that findDeparture with nextDay has following-date flags.
          line.filterByDate (calendars, date, true);
          // -1 accepts any later stop, so 'from' only has to appear before the last stop of a used
          // segment.
          if (line.passesBetween (from, (short) -1))
            lines.addElement (line);
        }
        io.close ();
      }

      Line[] l = new Line[lines.size ()];
      lines.copyInto (l);
      return l;
    } catch (Throwable err) {
      throw rethrow (err);
    }
  }

  /** Load the title table. */
  public final String[] loadTitles () throws IOException {
    TextReader in = TextReader.open (titlesPath);
    int len =  in.readUnsignedByte ();
    String[] t = new String[len];
    for (int i = 0; i < t.length; i++)
      t[i] = in.readString (null);
    in.close ();
    return t;
  }

  /** Report whether stop indexes use 16 bits. */
  public final boolean isWideIndex () {
    return wideIndex;
  }

  public final boolean hasVariants () {
    if (variantCount > 1) return true;
    return false;
  }

  public final String getNamesPath () {
    return namesPath;
  }

  /** Rethrow any exception, also a checked one, without declaring it. */
  @SuppressWarnings ("unchecked")
  private static <T extends Throwable> RuntimeException rethrow (Throwable thrown) throws T {
    // T is inferred as unchecked, so checked exceptions pass through unwrapped and undeclared.
    throw (T) thrown;
  }
}
