/*
 * Ties a minute value and a start value to a leg, and answers line, stop-name, stop-code and time
 * questions by delegating to the leg's segment; the time lookups pass start along, while the stop
 * lookups use only the stop index.
 */
package ralneto.support;

public final class StopTime
{
  private Leg leg;
  private short minutes;
  private short start;

  /**
   * minutes and start are narrowed to short, so out-of-range values wrap.
   */
  public StopTime(Leg leg, int minutes, int start) {
    this.leg = leg;
    this.minutes = (short)minutes;
    this.start = (short)start;
  }

  public final short getMinutes() {
    return minutes;
  }

  public final String getLineName() {
    return leg.getSegment().getLine().getName();
  }

  public final String getLastStopName() {
    return leg.getSegment().getLastName();
  }

  public final String[] describeTimes() {
    return leg.getSegment().describeTimes(start);
  }

  public final short getOffset() {
    return leg.getOffset();
  }

  public final int timeAt(int iStop) {
    return leg.getSegment().timeAt(start,iStop);
  }

  public final int stopCodeAt(int iStop) {
    return leg.getSegment().stopCodeAt(iStop);
  }

  // wraps times past midnight back into a single day
  public final void normalize() {
    // Subtracts a single day only, so 1500 becomes 60, but 2900 becomes 1460 and is still past
    // midnight.
    if (minutes >= 24*60)
      minutes -= 24*60;
  }

  public final String stopNameAt(int iStop) {
    return leg.getSegment().nameAt(iStop);
  }
}
