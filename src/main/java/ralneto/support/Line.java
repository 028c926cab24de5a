package ralneto.support;

import java.util.Vector;

import ralneto.calendar.CzechDate;
import ralneto.timetable.DepartureTable;

/**
 * Line represents the group of segments and legs that belong to one
 * line name. It also keeps the state of the stop selection that is
 * used to build the departure boards of this line.
 */

public final class Line {

  /** The 'name' of the line. */
  private String name;

  /** The segments that belong to the line.
   * After filtering by date, unused segments are null.
   */
  private Segment[] segments;

  /** The legs of the line, each linked to one of the segments.
   * After filtering by date, legs that do not run are null.
   */
  private Leg[] legs;

  /** Auxiliary array, flag for each leg, runs on the current date. */
  private boolean[] runsOnDate;

  /** Auxiliary array, flag for each leg, runs on the following date
   * (only checked when requested).
   */
  private boolean[] runsOnNextDate;

  /** Auxiliary array, flag for each leg, runs on the previous date,
   * so that its trips after midnight reach the current date.
   */
  private boolean[] runsOnPrevDate;

  /** Auxiliary array, flag for each segment, is still used. */
  private boolean[] segmentUsed;

  /** Temporary cache item, the stop code the next stops were computed for. */
  private short fromStop;

  /** Temporary cache item, list of next stops. */
  private short[] nextStops;

  /** Index to the list of next stops. */
  private int cursor;

  /** Length of the list of next stops. */
  private int nextCount;

  /** Construct the object.
   *
   * @param name The name of the line, a short string.
   * @param segments A list of segments.
   * @param legs A list of legs, each referring to one of the segments.
   */
  public Line (String name, Segment[] segments, Leg[] legs) {
    this.name = name;
    this.segments = segments;
    this.legs = legs;
    // Legs resolve their segment index against the full array here, before filterByDate can null
    // any segment out.
    for (int i = 0; i < this.legs.length; i++)
      this.legs[i].link (this.segments);
    for (int i = 0; i < this.segments.length; i++)
      this.segments[i].setLine (this);
  }

  /** Check the individual legs of this line against the calendar.
   * After this call the legs know exactly when they run.
   * Also exclude those legs and segments that belong to other dates.
   *
   * @param rules The calendar rules.
   * @param date The current date.
   * @param useNextDay Also check the legs against the following date.
   */
  public final void filterByDate (TimetableRule[] rules,
    CzechDate date, boolean useNextDay) {
    runsOnDate = new boolean[legs.length];
    runsOnNextDate = new boolean[legs.length];
    runsOnPrevDate = new boolean[legs.length];
    CzechDate prevDate = date.previousDay();
    CzechDate nextDate = date.nextDay();
    for (int i = 0; i < runsOnDate.length; i++) {
      // Only the low 12 bits of the leg offset select the calendar rule, so rules must have an
      // entry for every such index.
      if (rules[legs[i].getOffset() & 0xFFF].evaluate (date, false))
        runsOnDate[i] = true; else runsOnDate[i] = false;
      // The rule result for the previous date fills runsOnPrevDate. A leg that runs yesterday can
      // have trips that cross midnight into the current date.
      if (rules[legs[i].getOffset() & 0xFFF].evaluate (prevDate, false))
        runsOnPrevDate[i] = true; else runsOnPrevDate[i] = false;
      // runsOnNextDate holds the rule result for the following date. It stays false unless
      // useNextDay is set.
      if (useNextDay
      && rules[legs[i].getOffset() & 0xFFF].evaluate (nextDate, false))
        runsOnNextDate[i] = true; else runsOnNextDate[i] = false;

      // A leg with no flag set is nulled. Later loops skip it only through these flags, so the
      // flags and the null must stay in step.
      if (! runsOnDate[i]
      &&  ! runsOnNextDate[i]
      &&  ! runsOnPrevDate[i]) legs[i] = null;
    }
    segmentUsed = new boolean[segments.length];
    for (int i = 0; i < segmentUsed.length; i++)
      segmentUsed[i] = false;
    // A segment stays only if a remaining leg refers to it. The mask reads the byte index as 0 to
    // 255.
    for (int i = 0; i < legs.length; i++) {
      if (runsOnDate[i]
      || runsOnNextDate[i]
      || runsOnPrevDate[i])
        segmentUsed[legs[i].getSegmentIndex() & 0xFF] = true;
    }
    // Every method that walks segments checks segmentUsed first, so filterByDate must run before
    // any of them.
    for (int i = 0; i < segmentUsed.length; i++) {
      if (! segmentUsed[i]) segments[i] = null;
    }
  }

  /** Assign the stop names to entries in the segment steps. */
  public final void setStopNames (short[] codes, String[] names) {
    for (int i = 0; i < segments.length; i++) {
      if (segmentUsed[i]) segments[i].setNames (codes, names);
    }
  }

  /** Get the name of this line. */
  public final String getName () {
    return name;
  }

  /** Extend the list of stop codes with new items if necessary.
   *
   * @param list The code list to start from, or null.
   * @result The updated (extended) and sorted list of stop codes.
   */
  public final short[] mergeStops (short[] list) {
    // Returns null only when list was null and no used segment has codes. When nothing is added,
    // the caller's own array is sorted in place and returned.
    for (int u = 0; u < segments.length; u++) {
      if (! segmentUsed[u]) continue;
      short[] add = segments[u].getStopCodes ();
      if (add == null) continue;
      if (list == null) list = new short[0];
      short[] extended = null;
      boolean[] duplicate = new boolean[add.length];
      int toAdd = 0;

      // Marks the codes already in list. toAdd counts the codes still to add.
      for (int i = 0; i < add.length; i++) {
        int j = 0;
        while (j < list.length) {
          if (list[j] == add[i]) break;
          j++;
        }
        if (j < list.length) duplicate[i] = true;
        else {
          duplicate[i] = false;
          toAdd++;
        }
      }
      if (toAdd == 0) continue;

      // Detect internal duplications inside 'add'.
      for (int i = 0; i < add.length; i++) {
        // Among repeated codes within add, only the last occurrence stays unmarked. Example: add =
        // {5, 7, 5}, none in list: index 0 is marked, and 7 and 5 are added once each.
        if (duplicate[i]) continue;
        for (int j = i + 1; j < add.length; j++) {
          if (add[i] == add[j]) {
            duplicate[i] = true;
            toAdd--;
            break;
          }
        }
      }

      extended = new short[list.length + toAdd]; // includes the base list
      for (int j = 0; j < list.length; j++) extended[j] = list[j];
      int k = list.length;
      for (int j = 0; j < add.length; j++) {
        if (! duplicate[j]) extended[k++] = add[j];
      }
      list = extended;
    }
    short[] sorted = list;
    if (sorted == null) return null;

    // Insertion sort, ascending order
    for (int i = 1; i < sorted.length; i++) {
      short value = sorted[i];
      int j;
      for (j = i; j > 0; j--) {
        if (sorted[j - 1] < value) break;
        sorted[j] = sorted[j - 1];
      }
      sorted[j] = value;
    }

    return sorted;
  }

  /** Check which stops follow after the given stop.
   * Produce a list of stop codes, without duplicates.
   *
   * @param stop Where we are, or want to be.
   */
  public final void computeNextStops (short stop) {
    // Each used segment can contribute two distinct next stops.
    nextStops = new short[2 * segments.length];
    nextCount = 0;
    cursor = 0;
    fromStop = stop;
    for (int i = 0; i < segments.length; i++) {
      short stepAfter;
      if (! segmentUsed[i]) continue;
      stepAfter = segments[i].nextStop (stop);
      // -1 means the stop is absent from this segment or is its endpoint.
      if (stepAfter != -1) {
        // Reject duplicates. They may happen for two neighbor segments.
        boolean isNew = true;
        for (int j = 0; j < nextCount; j++) {
          if (nextStops[j] == stepAfter) isNew = false;
        }

        // Add the station to the list.
        if (isNew) nextStops[nextCount++] = stepAfter;

        // The stop may appear a second time in the segment,
        // followed by another stop.
        short laterAfter = segments[i].nextStopAgain (stop);
        if (laterAfter != -1) {
          isNew = true;
          for (int j = 0; j < nextCount; j++) {
            if (nextStops[j] == laterAfter) isNew = false;
          }

          if (isNew) nextStops[nextCount++] = laterAfter;
        }
      }
    }
    cursor = 0;
  }

  /** Return the stop count of the 'next stops'. */
  public final int getNextCount () {
    return nextCount;
  }

  /** Make a list of names for the 'next stops' list.
   *
   * @result Array of strings, in the sequence of the next stop list.
   */
  public final String[] getNextNames () {
    String[] labels = new String[nextCount];
    for (int i = 0; i < nextCount; i++)
      labels[i] = nameOf (nextStops[i]);
    return labels;
  }

  /** Select the entry of the 'next stops' list to use as the direction. */
  public final void setCursor (int index) {
    // No range check is done. The index must be below nextCount before buildBoard or findDeparture
    // read nextStops[cursor].
    cursor = index;
  }

  /** Change the direction to the next entry of the 'next stops' list,
   * wrapping around at the end.
   */
  public final void advance () {
    // Example: nextCount 3, cursor 2 wraps to 0. With nextCount 0 the cursor stays 0.
    cursor++;
    if (cursor >= nextCount) cursor = 0;
  }

  /** Produce the departure board from the current stop in the
   * direction of the selected 'next stop'.
   *
   * @result Structured content to display, or null if no leg runs.
   */
  public final DepartureTable buildBoard () {
    Trip[] trips;
    DepartureTable board;
    int count = 0;
    int index = 0;

    // One trip per leg for the current date, plus one for the past-midnight part of the previous
    // date. runsOnNextDate is not used here.
    for (int i = 0; i < legs.length; i++) {
      if (runsOnDate[i] == true) count++;
      if (runsOnPrevDate[i]) count++;
    }

    if (count == 0) return null;

    trips = new Trip[count];
    for (int i = 0; i < legs.length; i++) {
      // Segment.makeTrip returns null when the segment has no direct step from the stop to the chosen
      // next stop, so such entries stay null.
      if (runsOnDate[i]) trips[index++] = legs[i].makeTrip (fromStop,
        nextStops[cursor], false);
      if (runsOnPrevDate[i]) trips[index++] = legs[i].makeTrip (fromStop,
        nextStops[cursor], true);
    }

    board = new DepartureTable (name, nameOf (fromStop),
      "směr " + nameOf (nextStops[cursor]), trips);
    return board;
  }

  /** Add the trips of this line that go from the current stop
   * to the given stop.
   *
   * @param trips The list of trips, accumulating over all lines.
   * @param to The code of the stop to travel to.
   */
  public final void collectTrips (Vector trips, int to) {
    for (int i = 0; i < legs.length; i++) {
      if (runsOnDate[i]) legs[i].addTrips (trips, fromStop, to, false);
      if (runsOnPrevDate[i]) legs[i].addTrips (trips, fromStop, to, true);
    }
  }

  /** Find a name for a station.
   *
   * @param code The internal code of the station of interest.
   */
  private String nameOf (short code) {
    String label;
    for (int j = 0; j < segments.length; j++) {
      if (! segmentUsed[j]) continue;
      label = segments[j].nameOfStop (code);
      if (label != null) return label;
    }
    // Fallback label with the numeric code, so the result is never null.
    return "Zastávka číslo: " + code;
  }

  /** Test whether this line travels between a given set of stations.
   *
   * @param from The "from" (or only) station that should be in between.
   * @param to The "to" station to find, or the wild card -1 code for anything.
   * @result Flag value, true if this line travels from 'from' to 'to'.
   */
  public final boolean passesBetween (short from, short to) {
    for (int u = 0; u < segments.length; u++) {
      if ((segmentUsed[u] == true)
      &&  (segments[u].connects (from, to) == true))
        return true;
    }
    return false;
  }

  /** Return the earliest departure from the current stop towards
   * a stop of the 'next stops' list, for any leg that matches.
   *
   * @param earliest The earliest acceptable departure time, in minutes.
   * @param cursor The index in the 'next stops' list of the stop to
   *  travel to. computeNextStops must have been called before.
   * @param nextDay Flag. If true, use the legs that run on the
   *  following date instead of the current date.
   * @result The element of best match, or null.
   */
  public final StopTime findDeparture (short earliest, int cursor, boolean nextDay) {
    StopTime best = null;
    for (int i = 0; i < legs.length; i++) {
      // Trips of the current date, or of the following date if nextDay.
      if (((nextDay == false) && (runsOnDate[i] == true))
      ||  ((nextDay == true) && (runsOnNextDate[i] == true))) {
        StopTime option = legs[i].makeDeparture (fromStop,
          nextStops[cursor], earliest, false);
        if (option != null) {
          if (best == null) best = option;
          else {
            // Strictly less keeps the earlier leg on ties.
            if (option.getMinutes () < best.getMinutes ()) best = option;
          }
        }
      }

      // Trips of the previous date that continue past midnight.
      // These are only considered when nextDay is false.
      if (nextDay == false) {
        // Previous-date legs: their times past midnight are looked up from 'earliest' of the
        // following day, so once moved back into the current date they are at or after 'earliest'.
        if (runsOnPrevDate[i] == true) {
          StopTime option = legs[i].makeDeparture (fromStop,
            nextStops[cursor], (short) (earliest + 24 * 60), true);
          if (option != null) {
            option.normalize ();
            if (best == null) best = option;
            else {
              if (option.getMinutes () < best.getMinutes ()) best = option;
            }
          }
        }
      }
    }
    return best;
  }

  /** Make the minutes-of-the-day in readable H:M.
   * The method will identify the hour component and generate
   * something like 22:45.
   *
   * @param minutes The number of minutes of the day (0...).
   * @result The time string, or "--:--" for a negative value.
   */
  public static String formatTime (short minutes) {
    String hourText;
    String minuteText;
    // One day is subtracted at most once. Example: 1485 gives 0:45. Hours are not padded.
    if (minutes >= 24 * 60) minutes -= 24 * 60;
    // -1 is the no-time marker produced by Segment.describeTimes.
    if (minutes < 0) return "--:--";
    hourText = "" + (minutes / 60);
    minuteText = "" + (minutes % 60);
    if (minuteText.length () == 1) minuteText = "0" + minuteText;
    return hourText + ":" + minuteText;
  }
}
