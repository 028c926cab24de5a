/*
 * Holds one leg's departure times and the index of its segment. link must run before makeTrip,
 * makeDeparture or addTrips, since those pass the times and this leg to the resolved Segment, and
 * segment stays null until then.
 */
package ralneto.support;

import java.util.Vector;

public final class Leg {
  private Segment segment;
  private byte segmentIndex;
  /**
   * Its low 12 bits pick the calendar rule that Line.filterByDate evaluates for this leg.
   */
  private short offset;
  private short[] times;

  public Leg (byte segmentIndex, short offset, short[] times) {
    this.segmentIndex = segmentIndex;
    this.offset = offset;
    this.times = times;
  }

  public final short getOffset () {
    return offset;
  }

  public final byte getSegmentIndex () {
    return segmentIndex;
  }

  public final Segment getSegment () {
    return segment;
  }

  public final void link (Segment[] segments) {
    segment = segments[segmentIndex];
  }

  public final Trip makeTrip (short from, short to, boolean nextDay) {
    return segment.makeTrip (times, from, to, nextDay, this);
  }

  public final StopTime makeDeparture (short from, short to,
  short minutes, boolean nextDay) {
    return segment.makeDeparture (times, from, to, minutes, nextDay, this);
  }

  public final void addTrips (Vector trips, int start, int last, boolean nextDay) {
    segment.addTrip (trips, start, last, times, nextDay, this);
  }
}
