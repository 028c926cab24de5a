package ralneto.support;

/** The departures of one leg between two stops, with the offset
 * of the departure station and the arrival offset.
 */
public final class Trip {
  private Leg leg;
  private short[] times;
  private short baseOffset;
  private short endOffset;

  /** Construct a Trip.
   *
   * @param leg The Leg that is responsible for the time list.
   * @param times List of departure times, in minutes of the day.
   * @param from The base offset at the departure station.
   * @param to The offset at the arrival station.
   * @param nextDay True for trips of the previous day; only the
   *  departures past midnight are kept, moved into the current day.
   */
  public Trip (Leg leg, short[] times, int from, int to, boolean nextDay) {
    this.leg = leg;

    // Keeps only departures that reach midnight once the base offset is added, shifted back one
    // day. Example: time 1430, from 20 gives 1450, stored as -10, and getHour/getMinute then yield
    // 0 and 10.
    if (nextDay) {
      int needed = 0;
      for (int u = 0; u < times.length; u++) {
        if (times[u] + from >= 24 * 60) needed++;
      }
      this.times = new short[needed];
      int c = 0;
      for (int u = 0; u < times.length; u++) {
        if (times[u] + from >= 24 * 60)
          this.times[c++] = (short) (times[u] - 24 * 60);
      }
    } else {
      // Take over the sample unchanged.
      this.times = times;
    }

    this.baseOffset = (short) from;
    this.endOffset = (short) to;
  }

  /** Get the number of departures in this trip. */
  public final int getCount () {
    return times.length;
  }

  /** Access the hour part of a single departure of the list. */
  public final short getHour (int index) {
    int u = times[index] + baseOffset;
    return (short) (u / 60);
  }

  /** Access the minute part of a single departure of the list. */
  public final short getMinute (int index) {
    int u = times[index] + baseOffset;
    return (short) (u % 60);
  }

  public final String getLineName () {
    return leg.getSegment ().getLine ().getName ();
  }

  /**
   * Both offsets are relative to the same base time, so the difference is the travel time.
   */
  public final short getDuration () {
    return (short) (endOffset - baseOffset);
  }

  /**
   * Subtracts the base offset and wraps negative results by one day. Example: 5 - 20 = -15 becomes
   * 1425.
   */
  public final StopTime departureAt (int minutes) {
    int start = minutes - baseOffset;
    if (start < 0) start += 1440;
    return new StopTime (leg, minutes, start);
  }

  public final String getLastStopName () {
    return leg.getSegment ().getLastName ();
  }
}
