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
	private Line[] legs;
	private int[] legIndexes;
	private StopTime[] routes;
	private boolean[] connected;
	private int limit;
	private CzechDate separator;
	
	public ConnectionList(short stop, String name, Line[] starts, int now, CzechDate separator) {
		title = (new StringBuffer()).append(CzechDate.formatMinutes(now)).append(name).toString();
		this.separator = separator;
		
		int i, j;
		// Spocti, kolik existuje vsech odboceni.
		int legCount = 0;
		for (i = 0; i < starts.length; i++) {
			// computeNextStops must run before getNextCount, which reports the branches for this
			// stop.
			starts[i].computeNextStops(stop);
			legCount += starts[i].getNextCount();
		}
		
		legs = new Line[legCount];
		legIndexes = new int[legCount];
		routes = new StopTime[legCount];
		connected = new boolean[legCount];
		
		int offset = 0;
		
		for (i = 0; i < starts.length; i++) {
			// Kazda linka prispeje vsemi svymi navazujicimi useky.
			int nextCount = starts[i].getNextCount();
			for (j = 0; j < nextCount; j++) {
				legs[offset + j] = starts[i];
				legIndexes[offset + j] = j;
				routes[offset + j] = null;
				connected[offset + j] = false;
			}
			offset += nextCount;
		}
		
		// Hledani spoju zacina od zadaneho casu.
		limit = now;
		
		for (i = 0; i < routes.length; i++) {
			updateRoute(i);
		}
	}
	
	public final String getName() { return title; }
	
	public final int findIndex(byte[] ascii) {
		// This list has no keypad search.
		return 0;
	}
	
	public final boolean isFlagged(int index) {
		if (routes[index] != null)
			return true;
		else
			return false;
	}
	
	public final int getCount() { return legs.length; }
	
	public final String getEntry(int index) {
		StringBuffer entry = new StringBuffer();
		
		entry.append(legs[index].getName());
		entry.append(" ");
		if (routes[index] != null) {
			entry.append(Line.formatTime(routes[index].getMinutes()));
			entry.append(" ");
			if (connected[index]) {
				entry.append("(");
				entry.append(separator.toString());
				entry.append(") ");
			}
			entry.append(routes[index].getLastStopName());
		}
		else {
			entry.append("nen\u00ED dal\u0161\u00ED spoj");
		}
		
		return CzechText.toAscii(entry.toString());
	}
	
	/**
	 * Moves to the first departure strictly after the current one, or from the start time if none
	 * is known yet. When nothing is left, the entry switches to connected, searches again from
	 * minute 0 and is then shown with the separator date. Connected is never reset. If that search
	 * also finds nothing, the previous route stays.
	 */
	public final void updateRoute(int i) {
		short start;
		
		if (routes[i] != null)
			start = (short)(routes[i].getMinutes() + 1);
		else
			start = (short)limit;
		
		StopTime next = legs[i].findDeparture(start, legIndexes[i], connected[i]);
		if (next == null && !connected[i]) {
			connected[i] = true;
			next = legs[i].findDeparture((short)0, legIndexes[i], connected[i]);
		}
		
		if (next != null) {
			routes[i] = next;
		}
	}
	
	public final StopTime getRoute(int index) {
		return routes[index];
	}
	
	public final void close() {}
}
