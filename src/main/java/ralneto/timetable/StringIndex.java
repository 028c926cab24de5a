/*
 * Holds an in-memory list of names and finds the first one whose keypad digits are not below the
 * typed keys, matching the streamed index but with no caching.
 */
package ralneto.timetable;

import ralneto.calendar.CzechText;

public final class StringIndex implements Index {

	private final String[] names;
	private final String name;
	private final boolean flagged;
	
	public StringIndex(String name, String[] entries, boolean flagged) {
		names = entries;
		this.name = name;
		this.flagged = flagged;
	}
	
	public final String getName() { return name; }
	
	public final boolean isFlagged(int index) { return flagged; }

	public final int getCount() { return names.length; }
	
	public final String getEntry(int index) {
		return names[index];
	}
	
	public final void close() {}
	
	/**
	 * A name is before the prefix if it is shorter or its first differing digit is smaller. The
	 * first name not before it is returned, or the last name.
	 */
	public final int findIndex(byte[] prefix) {
		for (int i = 0; ; i++) {
			String name = names[i];
			
			boolean isBefore = false;
			
			for (int j = 0; j < prefix.length; j++) {
				if (name.length() <= j) {
					// Slovo je kratsi, takze je pred klicem.
					isBefore = true;
					break;
				}
				// Slovo je mensi, je pred klicem.
				else if (CzechText.keypadDigit(name.charAt(j)) < prefix[j]) {
					isBefore = true;
					break;
				}
				// Slovo je vetsi, sem uz patri.
				else if (CzechText.keypadDigit(name.charAt(j)) > prefix[j])
					break;
			}
			
			if (!isBefore || i >= names.length - 1)
				return i;
		}
	}
}
