package ralneto.support;

public final class StopTime
{
  private Leg calendar;
  private short minutes;
  private short index;

  /**
   * minutes and index are narrowed to short, so out-of-range values wrap.
   */
  public StopTime(Leg calendar, int minutes, int index) {
    this.calendar = calendar;
    this.minutes = (short)minutes;
    this.index = (short)index;
  }

  public final short getMinutes() {
    return minutes;
  }

  public final String getName() {
    return calendar.getSegment().getLine().getName();
  }

  public final String getCode() {
    return calendar.getSegment().getLastName();
  }

  public final String[] getAliases() {
    return calendar.getSegment().describeTimes(index);
  }

  public final short getOffset() {
    return calendar.getOffset();
  }

  public final int findIndex(int time) {
    return calendar.getSegment().timeAt(index,time);
  }

  public final int getValueAt(int index) {
    return calendar.getSegment().stopCodeAt(index);
  }

  // wraps times past midnight back into a single day
  public final void normalize() {
    // Only one day is subtracted, so 1500 becomes 60, but values of 2880 or more stay above a day.
    if (minutes >= 24*60)
      minutes -= 24*60;
  }

  public final String getTextAt(int i) {
    return this.calendar.getSegment().nameAt(i);
  }
}
