package ralneto.support;

import java.util.Vector;

import ralneto.calendar.CzechText;

/** The sequence of stops of a segment of a line, together with the
 * arrival and departure offsets at each stop.
 *
 * A segment is always traveled in one direction.
 */

public final class Segment {

  /** The integer codes of the stops, in the order of travel. */
  private short[] stopCodes;

  /** Strings of the station names.
   * They correspond to stop codes, if they are available.
   */
  private String[] stopNames;

  /** The arrival offsets at the stations, in minutes.
   * Count matches the stop count. A negative value means no arrival.
   */
  private short[] endOffsets;

  /** The departure offsets at the stations, in minutes.
   * Count matches the stop count. A negative value means no departure.
   */
  private short[] startOffsets;

  /** Back-reference to the line that defines the Segment.
   * The other way around, each Line knows the list of Segments.
   */
  private Line line;

  /** Construct the object.
   *
   * @param stopCodes A list of stop codes.
   * @param endOffsets The arrival offsets at the stops.
   * @param startOffsets The departure offsets at the stops.
   */
  public Segment (short[] stopCodes,
  short[] endOffsets, short[] startOffsets) {
    this.stopCodes = stopCodes;
    this.endOffsets = endOffsets;
    this.startOffsets = startOffsets;
  }

  /** Store the stop names for this segment.
   *
   * @param codes The full list of codes.
   * @param names The names that correspond to codes[].
   */
  public final void setNames (short[] codes, String[] names) {
    // Names are matched by code in the parallel codes/names arrays. A code that is not found
    // leaves a null name.
    stopNames = new String[stopCodes.length];
    for (int i = 0; i < stopCodes.length; i++) {
      for (int u = 0; u < codes.length; u++) {
        if (codes[u] == stopCodes[i]) {
          stopNames[i] = names[u];
          break;
        }
      }
    }
  }

  /** Get the stop codes of this segment. */
  public final short[] getStopCodes () {
    return stopCodes;
  }

  /** Set the reference to the line that defines this segment. */
  public final void setLine (Line line) {
    this.line = line;
  }

  /** Get the reference to the line. */
  public final Line getLine () {
    return line;
  }

  /** Identify the stop that follows the first appearance
   * of a given stop, in this segment.
   *
   * @param stop Code of the current stop before the step.
   * @result Code of the station where the trip goes next,
   *  or -1 if 'stop' is the endpoint of this segment,
   *  or is not present in this segment at all.
   */
  public final short nextStop (short stop) {
    // A code followed by the same code is passed over, so a stop is never its own successor.
    // Example: {3, 3, 8}: nextStop(3) is 8.
    for (int i = 0; i < stopCodes.length - 1; i++) {
      if ((stopCodes[i] == stop) && stopCodes[i] != stopCodes[i + 1])
        return stopCodes[i + 1];
    }
    return (short) -1;
  }

  /** Identify the stop that comes next after a second occurence
   * of the given stop on the segment.
   *
   * @param stop Numerical code of the station where we want to continue.
   * @result Code of the following station, or -1 if there is none.
   */
  public final short nextStopAgain (short stop) {
    // This first scan stops at the same position nextStop uses.
    int i = 0;
    while (i < stopCodes.length - 1) {
      if ((stopCodes[i] == stop) && stopCodes[i] != stopCodes[i + 1]) break;
      i++;
    }
    if (i >= stopCodes.length - 1) return (short) -1;

    // The search resumes after that position. Example: {3, 5, 3, 9}: nextStop(3) is 5 and
    // nextStopAgain(3) is 9.
    i++;
    while (i < stopCodes.length - 1) {
      if ((stopCodes[i] == stop) && (stopCodes[i] != stopCodes[i + 1]))
        return stopCodes[i + 1];
      i++;
    }
    return (short) -1;
  }

  /** Identify the name of a station code.
   *
   * @param stop The code of the station.
   * @result The name of the station, or null if no names are
   *  stored or the station is not in this segment.
   */
  public final String nameOfStop (short stop) {
    if (stopNames == null) return null;
    for (int i = 0; i < stopCodes.length; i++) {
      if (stop == stopCodes[i]) return stopNames[i];
    }
    return null;
  }

  /** Create the trip list for the step from 'from' to 'to'.
   *
   * @param times The departure times of the leg.
   * @param from Source station, determines the 'departure' time.
   * @param to Station where we go next.
   * @param nextDay True for trips continuing from the previous day.
   * @param leg This leg creates the trip, to point back to it.
   * @result The trip, or null if the segment does not connect the two
   *  or has no departure there.
   */
  public final Trip makeTrip (short[] times,
  short from, short to, boolean nextDay, Leg leg) {
    short at = -1;

    // Only a direct step from 'from' to the very next stop counts, and the first such pair wins.
    for (int i = 0; i < stopCodes.length - 1; i++) {
      if ((from == stopCodes[i]) && (to == stopCodes[i + 1])) {
        at = (short) i;
        break;
      }
    }
    if (at < 0) return null;
    if (startOffsets[at] < 0) return null; // designated as 'skipstop'

    // The arrival offset is passed as 0. Only the departure offset is given.
    return new Trip (leg, times, startOffsets[at], 0, nextDay);
  }

  /** Find the first departure at 'from' towards 'to' that is
   * not before the given time.
   *
   * @param times The departure times of the leg.
   * @param from The code of the station where we depart.
   * @param to The code of the station that follows 'from'.
   * @param minutes The earliest acceptable departure minutes.
   * @param nextDay True to accept only departures past midnight.
   * @param leg The leg that owns the times.
   * @result The departure, or null if there is none.
   */
  public final StopTime makeDeparture (short[] times,
  short from, short to, short minutes, boolean nextDay, Leg leg) {
    short at = -1;
    for (int i = 0; i < stopCodes.length - 1; i++) {
      if ((from == stopCodes[i]) && (to == stopCodes[i + 1])) {
        at = (short) i;
        break;
      }
    }
    if (at < 0) return null;
    if (startOffsets[at] < 0) return null;

    // Returns the first qualifying entry in array order, which is the earliest only if times
    // ascend.
    for (int i = 0; i < times.length; i++) {
      short t = times[i];
      t += startOffsets[at];
      // With nextDay, only results at or past midnight qualify. Example: base 1430 plus offset 15
      // gives 1445.
      if ((t >= minutes) && (! nextDay || (t >= 1440))) {
        return new StopTime (leg, t, times[i]);
      }
    }

    return null;
  }

  /** Create readable strings for one individual trip:
   * arrival, departure and name of each stop.
   *
   * @param minutes Departure time of the trip, in
   *  minutes-since-midnight.
   * @result An array of string lines, to be displayed below each other.
   */
  public final String[] describeTimes (short minutes) {
    String[] lines = new String[stopCodes.length];
    short departure;
    short arrival;

    for (int i = 0; i < stopCodes.length; i++) {
      // Negative offsets become -1, shown as "--:--". Times past midnight are folded back by one
      // day.
      if (startOffsets[i] < 0) departure = -1;
      else departure = (short) (minutes + startOffsets[i]);
      if (departure >= 1440) departure -= 1440;

      if (endOffsets[i] < 0) arrival = -1;
      else arrival = (short) (minutes + endOffsets[i]);
      if (arrival >= 1440) arrival -= 1440;

      // stopNames must have been filled by setNames first.
      lines[i] = Line.formatTime (arrival) + " " + Line.formatTime (departure)
        + " " + CzechText.toAscii (stopNames[i]);
    }

    return lines;
  }

  /** Return the time of a trip at a given stop.
   * The arrival time is preferred; the departure time is used
   * when no arrival is available.
   *
   * @param minutes The 'minutes-since-midnight' of the trip.
   * @param iItem Index of the stop in this segment.
   * @result Time value in minutes, or -1 if neither is available.
   */
  public final int timeAt (short minutes, int iItem) {
    int result = -1;
    // When both exist, the arrival offset overrides the departure offset.
    if (startOffsets[iItem] >= 0) {
      result = minutes + startOffsets[iItem];
    }
    if (endOffsets[iItem] >= 0) {
      result = minutes + endOffsets[iItem];
    }
    return result;
  }

  /** Find the stop code that matches a particular index value. */
  public final int stopCodeAt (int iItem) {
    return stopCodes[iItem];
  }

  /** Check whether this segment travels between a given set of stations.
   *
   * @param from The station where we need to be.
   * @param to The station to find, or the wild card -1 code for anything.
   * @result Flag value, true if this segment travels from 'from' to 'to',
   *  while 'to' appears later than 'from' in the list of stops.
   */
  public final boolean connects (short from, short to) {
    for (int i = 0; i < stopCodes.length - 1; i++) {
      if (stopCodes[i] == from) {
        if (to == -1) return true;
        // Only the first occurrence of 'from' is tried, because the inner scan runs i to the end.
        // 'from' must not be the last stop.
        i++;
        while (i < stopCodes.length) {
          if (stopCodes[i] == to) return true;
          i++;
        }
      }
    }
    return false;
  }

  /** Add a trip from 'start' to 'last' to the list, if this segment
   * reaches 'last' after 'start'.
   *
   * @param trips The list to add to.
   * @param start The code of the departure station.
   * @param last The code of the arrival station.
   * @param times The departure times of the leg.
   * @param nextDay True for trips continuing from the previous day.
   * @param leg The leg that owns the times.
   */
  public final void addTrip (Vector trips, int start, int last,
  short[] times, boolean nextDay, Leg leg) {
    short from = -1;
    short to = -1;
    // from takes the departure offset of the latest 'start' seen. 'last' counts only after a
    // 'start' with a non-negative offset.
    for (int i = 0; i < stopCodes.length; i++) {
      if (stopCodes[i] == start) from = startOffsets[i];
      else if (stopCodes[i] == last) {
        if (from >= 0) {
          to = startOffsets[i];
          if (endOffsets[i] >= 0) to = endOffsets[i];
          break;
        }
      }
    }
    // Nothing is added when 'last' never follows a usable 'start'.
    if (to < 0) return;
    trips.addElement (new Trip (leg, times, from, to, nextDay));
  }

  /**
   * Needs setNames first.
   */
  public final String getLastName () {
    return stopNames[stopNames.length - 1];
  }

  /**
   * Copies the first 'from' codes, so copy must hold at least that many.
   */
  public final void copyStops (short[] copy, int from) {
    for (int i = 0; i < from; i++) copy[i] = stopCodes[i];
  }

  /**
   * copy[0] receives the final stop of the segment.
   */
  public final void copyStopsReversed (short[] copy, int from) {
    for (int i = 0; i < from; i++)
      copy[i] = stopCodes[stopCodes.length - 1 - i];
  }

  public final String nameAt (int iStop) {
    return stopNames[iStop];
  }
}
