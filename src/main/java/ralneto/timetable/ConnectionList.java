package ralneto.timetable;

import ralneto.calendar.CzechDate;
import ralneto.calendar.CzechText;
import ralneto.support.Line;
import ralneto.support.StopTime;

/**
 * One entry per pair of line and next-stop branch. Each entry keeps the next departure found for
 * it.
 */
public final class ConnectionList implements Index {

	private String title;
	private Line[] lines;
	private int[] nextIndexes;
	private StopTime[] departures;
	private boolean[] nextDay;
	private int startMinute;
	private CzechDate nextDate;
	
	public ConnectionList(short stop, String name, Line[] lines, int now, CzechDate nextDate) {
		title = (new StringBuffer()).append(CzechDate.formatMinutes(now)).append(name).toString();
		this.nextDate = nextDate;
		
		int i, j;
		// Spocti, kolik existuje vsech odboceni.
		int entryCount = 0;
		for (i = 0; i < lines.length; i++) {
			// computeNextStops must run before getNextCount, which reports the branches for this
			// stop.
			lines[i].computeNextStops(stop);
			entryCount += lines[i].getNextCount();
		}
		
		this.lines = new Line[entryCount];
		nextIndexes = new int[entryCount];
		departures = new StopTime[entryCount];
		nextDay = new boolean[entryCount];
		
		int offset = 0;
		
		for (i = 0; i < lines.length; i++) {
			// Kazda linka prispeje vsemi svymi navazujicimi useky.
			int nextCount = lines[i].getNextCount();
			for (j = 0; j < nextCount; j++) {
				this.lines[offset + j] = lines[i];
				nextIndexes[offset + j] = j;
				departures[offset + j] = null;
				nextDay[offset + j] = false;
			}
			offset += nextCount;
		}
		
		// Hledani spoju zacina od zadaneho casu.
		startMinute = now;
		
		for (i = 0; i < departures.length; i++) {
			findNextDeparture(i);
		}
	}
	
	public final String getName() { return title; }
	
	public final int findIndex(byte[] keys) {
		// This list has no keypad search.
		return 0;
	}
	
	public final boolean isFlagged(int index) {
		if (departures[index] != null)
			return true;
		else
			return false;
	}
	
	public final int getCount() { return lines.length; }
	
	public final String getEntry(int index) {
		StringBuffer entry = new StringBuffer();
		
		entry.append(lines[index].getName());
		entry.append(" ");
		if (departures[index] != null) {
			entry.append(Line.formatTime(departures[index].getMinutes()));
			entry.append(" ");
			if (nextDay[index]) {
				entry.append("(");
				entry.append(nextDate.toString());
				entry.append(") ");
			}
			entry.append(departures[index].getLastStopName());
		}
		else {
			entry.append("nen\u00ED dal\u0161\u00ED spoj");
		}
		
		return CzechText.toAscii(entry.toString());
	}
	
	/**
	 * Moves to the first departure strictly after the current one, or from the start time if none
	 * is known yet. When nothing is left, the entry switches to nextDay, searches again from
	 * minute 0 and is then shown with the next date. nextDay is never reset. If that search
	 * also finds nothing, the previous departure stays.
	 */
	public final void findNextDeparture(int i) {
		short start;
		
		if (departures[i] != null)
			start = (short)(departures[i].getMinutes() + 1);
		else
			start = (short)startMinute;
		
		StopTime next = lines[i].findDeparture(start, nextIndexes[i], nextDay[i]);
		if (next == null && !nextDay[i]) {
			nextDay[i] = true;
			next = lines[i].findDeparture((short)0, nextIndexes[i], nextDay[i]);
		}
		
		if (next != null) {
			departures[i] = next;
		}
	}
	
	public final StopTime getDeparture(int index) {
		return departures[index];
	}
	
	public final void close() {}
}
