package ralneto.support;

import java.io.DataInput;
import java.io.IOException;
import ralneto.calendar.CzechDate;

/** Represents a rule deciding on which dates a scheduled bus runs.
  * Rules may be chained; each following rule can override the result
  * of the previous ones.
  */
public final class TimetableRule
{
  // mask of 0x80 - runs (otherwise does not run)
  private boolean runs;
  // mask of 0x40 - workdays
  private boolean workdays;
  // mask of 0x20 - saturdays
  private boolean saturdays;
  // mask of 0x10 - sundays and holidays
  private boolean sundaysAndHolidays;

  // mask of 0x08 - has day mask
  private boolean hasDayMask;
  private byte dayMask;

  // mask of 0x04 - from date
  private CzechDate from;
  // mask of 0x02 - to date
  private CzechDate to;
  // mask of 0x01 -> next rule follows
  private TimetableRule next;

  // week parity is read as an extra byte when the first mask byte is zero
  private byte weekParity;

  public TimetableRule(DataInput in) throws IOException {
    int mask = in.readUnsignedByte();
    // A zero first byte introduces an extended form: the real flag byte follows, then a
    // week-parity byte.
    if (mask == 0) {
      mask = in.readUnsignedByte();
      weekParity = (byte)in.readUnsignedByte();
    }
    if ((mask & 0x80) != 0)
      runs = true;
    if ((mask & 0x40) != 0)
      workdays = true;
    if ((mask & 0x20) != 0)
      saturdays = true;
    if ((mask & 0x10) != 0)
      sundaysAndHolidays = true;
    // Optional fields follow in the stream in flag order, from the day mask through from, to and
    // the chained rule.
    if ((mask & 0x8) != 0) {
      dayMask = in.readByte();
      hasDayMask = true;
    }
    if ((mask & 0x4) != 0)
      from = new CzechDate(in.readUnsignedShort());
    if ((mask & 0x2) != 0)
      to = new CzechDate(in.readUnsignedShort());
    if ((mask & 0x1) != 0)
      next = new TimetableRule(in);
  }

  /**
   * value carries the result of earlier rules. A matching rule replaces it with runs, a
   * non-matching one passes it on, and the chained rule decides last. For example, "runs daily"
   * followed by "does not run 24.12." yields false only on that date.
   */
  public final boolean evaluate(CzechDate date, boolean value) {
    boolean match = false;
    // All three day types together match any date without consulting the calendar.
    if (workdays && saturdays && sundaysAndHolidays) {
      match = true;
    }
    else if (workdays && date.isWorkday()) {
      match = true;
    }
    else if (saturdays && date.isSaturday()) {
      match = true;
    }
    else if (sundaysAndHolidays && date.isSundayOrHoliday()) {
      match = true;
    }
    else if (hasDayMask && date.hasFlag(dayMask)) {
      match = true;
    }
    // Parity and the date range can only clear a match, never create one.
    if (weekParity != 0) {
      if (weekParity == 1 /* even weeks */ && date.isOddWeek()) {
        match = false;
      }
      if (weekParity == 2 /* odd weeks */ && !date.isOddWeek()) {
        match = false;
      }
    }
    // Both bounds are inclusive.
    if (from != null && date.compareTo(from) < 0) {
      match = false;
    }
    if (to != null && date.compareTo(to) > 0) {
      match = false;
    }
    if (match)
      value = runs;
    if (next != null)
      return next.evaluate(date,value);
    return value;
  }

  public final String toString() {
    StringBuffer sb = new StringBuffer();
    if (runs)
      sb.append("jede");
    else sb.append("nejede");
    if (weekParity == 2)
      sb .append(" v lichých týdnech");
    if (weekParity == 1)
      sb.append(" v sudých týdnech");
    // A range whose from and to are equal prints as a single date.
    if (from != null && to != null && to.compareTo(from) == 0) {
      sb.append(" ");
      sb.append(from.toString());
    }
    else {
      if (from != null) {
        sb.append(" od ");
        sb.append(from.toString());
      }
      if (to != null) {
        sb.append(" do ");
        sb.append(to.toString());
      }
    }
    if (workdays && saturdays && sundaysAndHolidays && from == null && to == null && runs)
      sb.append(" denně");
    else if (workdays && saturdays && sundaysAndHolidays) {
      // nothing, runs each day
    } else if (!workdays && !saturdays && !sundaysAndHolidays) {
      // nothing, no day type given
    } else {
      sb.append(" v");
      if (workdays)
        sb.append(" pracovní dny");
      if (saturdays)
        sb.append(" sobotu");
      if (sundaysAndHolidays)
        sb.append(" neděli a státem uznaný svátek");
    }
    if (hasDayMask) {
      sb.append(" v [ ");
      if ((dayMask & 0x01) != 0)
        sb.append("PO ");
      if ((dayMask & 0x02) != 0)
        sb.append("UT ");
      if ((dayMask & 0x04) != 0)
        sb.append("ST ");
      if ((dayMask & 0x08) != 0)
        sb.append("CT ");
      if ((dayMask & 0x10) != 0)
        sb.append("PA ");
      if ((dayMask & 0x20) != 0)
        sb.append("SO ");
      if ((dayMask & 0x40) != 0)
        sb.append("NE ");
      sb.append("]");
    }
    if (next != null) {
      sb.append(", ");
      sb.append(next.toString());
    }
    return sb.toString();
  }
}
