package ralneto.calendar;

import java.util.Calendar;
import java.util.Date;

/**
 * An object of class <code>CzechDate</code> holds a date. Unlike
 * <code>Date</code>, which represents date and time, it holds just the day,
 * month and year.
 *
 */
public final class CzechDate {

	/**
	 * Hours added to the device clock by nowWithOffset, currentTimeStamp and currentHour.
	 * timeStampAt ignores it.
	 */
	public static int hourOffset;

	/**
	 * Year, month (boundaries included) and day of this Czech date.
	 */
	private short year;
	private byte month; // 1-12
	private byte day; // 1-31

	/**
	 * Exactly one bit is set: Monday 1, Tuesday 2, Wednesday 4, Thursday 8, Friday 16, Saturday
	 * 32, Sunday 64. Values below 32 therefore mean Monday to Friday.
	 */
	private byte weekdayFlag;

	/**
	 * <code>CzechDate</code> instance initialized with the given date.
	 */
	public CzechDate(Date d) {
		// Uses the default time zone. Calendar months are 0-based, hence the +1 below.
		Calendar c = Calendar.getInstance();
		c.setTime(d);
		year = (short) c.get(Calendar.YEAR);
		month = (byte) (c.get(Calendar.MONTH) + 1);
		day = (byte) c.get(Calendar.DAY_OF_MONTH);
		computeWeekdayFlag();
	}

	/**
	 * <code>CzechDate</code> instance initialized with an int packing the day,
	 * month and year together.
	 */
	public CzechDate(int packedDate) {

		// Bits 0-6 hold the year minus 2000 (2000-2127), bits 7-10 the month, bits 11-15 the day.
		// For 15 March 2024: 24 | 3 << 7 | 15 << 11 = 31128.
		year = (short) (2000 + (packedDate & 0x007f));

		month = (byte) ((packedDate & 0x0780) >> 7);
		if ((month == 0) || (month > 12))
			month = 1;

		day = (byte) ((packedDate & 0xf800) >> 11);

		computeWeekdayFlag();
	}

	/**
	 * January and February count as months of the previous year, so a leap day falls at the end of
	 * the counted year.
	 */
	private void computeWeekdayFlag() {

		// Indexed by month - 1, so the month must be 1-12 here.
		final int[] monthOffsets = {0, 3, 2, 5, 0, 3, 5, 1, 4, 6, 2, 4};

		short y = year;
		byte m = month;
		byte d = day;
		
		if (m < 3) {
			y--;
		}

		// The raw sum mod 7 is 0 for Sunday through 6 for Saturday. For 1 January 2024: y = 2023,
		// 2023 + 505 - 20 + 5 + 0 + 1 = 2514, and 2514 % 7 = 1, a Monday, giving flag 1.
		int weekday = (y + y / 4 - y / 100 +
		    y / 400 + monthOffsets[m - 1] + d) % 7;
		if (weekday == 0)
			weekday = 7;
		// weekday = 1...7, Monday = 1, Sunday = 7

		weekday--;
		// weekday = 0...6, Monday = 0, Sunday = 6

		weekdayFlag = (byte) (1 << weekday);
	}

	/**
	 * Compare this date to the specified date.
	 */
	public final int compareTo(CzechDate cd) {

		// Orders by year, then month, then day, and returns only -1, 0 or 1.
		if (year < cd.year)
			return -1;
		if (year > cd.year)
			return 1;

		// years are equal at this point, compare month
		if (month < cd.month)
			return -1;
		if (month > cd.month)
			return 1;

		// month are equal at this point, compare day
		if (day < cd.day)
			return -1;
		if (day > cd.day)
			return 1;

		return 0;
	}


	/**
	 * Calculates the week number of the given date.
	 */
	private final static int weekOfYear(int year, int month, int day) {

		// Minutes, seconds and milliseconds keep the values of the moment of the call in both
		// readings, so they cancel in the subtraction.
		Calendar cal = Calendar.getInstance();

		cal.set(Calendar.YEAR, year);
		cal.set(Calendar.MONTH, month - 1);
		cal.set(Calendar.DAY_OF_MONTH, day);
		// Today is taken at 06:00 and 1 January at 04:00. The difference is then whole days plus
		// about two hours, so a one-hour daylight-saving shift still floors to the right day
		// count.
		cal.set(Calendar.HOUR_OF_DAY, 6);

		long today = cal.getTime().getTime();

		cal.set(Calendar.MONTH, 0);
		cal.set(Calendar.DAY_OF_MONTH, 1);
		cal.set(Calendar.HOUR_OF_DAY, 4);

		long jan1 = cal.getTime().getTime();

		// DAY_OF_WEEK runs from Sunday 1 to Saturday 7. These steps turn it into Monday 0 to
		// Sunday 6.
		int jan1Offset = cal.get(Calendar.DAY_OF_WEEK) - 1;
		if (jan1Offset == 0) {
			jan1Offset = 7;
		}
		jan1Offset--;
		// Adding 7 when 1 January is Monday to Thursday makes its week number 1. Monday 1 January
		// gives (0 + 7) / 7 = 1. Friday 1 January gives (0 + 4) / 7 = 0, so the previous year's
		// last week is used.
		if (jan1Offset < 4) {
			jan1Offset += 7;
		}

		int week = (int) ((today - jan1) / (24 * 60 * 60 * 1000) + jan1Offset) / 7;
		
		// week 0 belongs to the last week of the previous year
		if (week == 0)
			return weekOfYear(year - 1, 12, 31);
		
		return week;
	}



	/**
	 * Covers fixed-date holidays plus Easter Monday and Good Friday. The movable ones are listed
	 * only for 2012-2030, with Good Friday from 2016, so other years never get them.
	 */
	private boolean isHoliday() {

		// fixed holidays (which occur always on the same date)

		if (day == 1 && month == 1) // 1st of January:
			return true; // New Year's Day

		if (day == 1 && month == 5) // 1st of May:
			return true; // Labour Day

		if (day == 8 && month == 5) // 8th of May:
			return true; // Victory in Europe Day

		if (day == 5 && month == 7) // 5th of July:
			return true; // Saints Cyril and Methodius Day

		if (day == 6 && month == 7) // 6th of July:
			return true; // Jan Hus Day

		if (day == 28 && month == 9) // 28th of September:
			return true; // Saint Wenceslas Day

		if (day == 28 && month == 10) // 28th of October:
			return true; // Independent Czechoslovak State Day

		if (day == 17 && month == 11) // 17th of November:
			return true; // Struggle for Freedom and Democracy Day

		if (day == 24 && month == 12) // 24th of December:
			return true; // Christmas Eve

		if (day == 25 && month == 12) // 25th of December:
			return true; // Christmas Day

		if (day == 26 && month == 12) // 26th of December:
			return true; // St. Stephen's Day

		// Easter Monday

		boolean easters = false;

		// Only Mondays reach the table. The trailing else binds to the innermost if chain, not to
		// this test.
		if (weekdayFlag == 1)
			if (year == 2012 && month == 4 && day == 9) // 9th of April, Monday
				easters = true;
			else if (year == 2013 && month == 4 && day == 1) // 1st of April,
			                                                 // Monday
				easters = true;
			else if (year == 2014 && month == 4 && day == 21) // 21st of April,
			                                                  // Monday
				easters = true;
			else if (year == 2015 && month == 4 && day == 6) // 6th of April,
			                                                 // Monday
				easters = true;
			else if (year == 2016 && month == 3 && day == 28) // 28th of March,
			                                                  // Monday
				easters = true;
			else if (year == 2017 && month == 4 && day == 17) // 17th of April,
			                                                 // Monday
				easters = true;
			else if (year == 2018 && month == 4 && day == 2) // 2nd of April,
			                                                 // Monday
				easters = true;
			else if (year == 2019 && month == 4 && day == 22) // 22nd of April,
			                                                  // Monday
				easters = true;
			else if (year == 2020 && month == 4 && day == 13) // 13th of April,
			                                                 // Monday
				easters = true;
			else if (year == 2021 && month == 4 && day == 5) // 5th of April,
			                                                 // Monday
				easters = true;
			else if (year == 2022 && month == 4 && day == 18) // 18th of April,
			                                                 // Monday
				easters = true;
			else if (year == 2023 && month == 4 && day == 10) // 10th of April,
			                                                  // Monday
				easters = true;
			else if (year == 2024 && month == 4 && day == 1) // 1st of April,
			                                                 // Monday
				easters = true;
			else if (year == 2025 && month == 4 && day == 21) // 21st of April,
			                                                  // Monday
				easters = true;
			else if (year == 2026 && month == 4 && day == 6) // 6th of April,
			                                                 // Monday
				easters = true;
			else if (year == 2027 && month == 3 && day == 29) // 29th of March,
			                                                  // Monday
				easters = true;
			else if (year == 2028 && month == 4 && day == 17) // 17th of April,
			                                                 // Monday
				easters = true;
			else if (year == 2029 && month == 4 && day == 2) // 2nd of April,
			                                                 // Monday
				easters = true;
			else if (year == 2030 && month == 4 && day == 22) // 22nd of April,
			                                                  // Monday
				easters = true;
			else
				easters = false;

		if (!easters) {

			boolean goodFriday = false;

			// Only Fridays (flag 16) are compared with the Good Friday table, and only when the
			// date is not Easter Monday.
			if (weekdayFlag == 16)
				if (year == 2016 && month == 3 && day == 25) // 25th of March
				                                             // 2016., Friday
					goodFriday = true;
				else if (year == 2017 && month == 4 && day == 14) // 14th of
				                                                  // April
				                                                  // 2017.,
				                                                  // Friday
					goodFriday = true;
				else if (year == 2018 && month == 3 && day == 30) // 30th of
				                                                  // March
				                                                  // 2018.,
				                                                  // Friday
					goodFriday = true;
				else if (year == 2019 && month == 4 && day == 19) // 19th of
				                                                  // April
				                                                  // 2019.,
				                                                  // Friday
					goodFriday = true;
				else if (year == 2020 && month == 4 && day == 10) // 10th of
				                                                  // April
				                                                  // 2020.,
				                                                  // Friday
					goodFriday = true;
				else if (year == 2021 && month == 4 && day == 2) // 2nd of April
				                                                 // 2021.,
				                                                 // Friday
					goodFriday = true;
				else if (year == 2022 && month == 4 && day == 15) // 15th of
				                                                  // April
				                                                  // 2022.,
				                                                  // Friday
					goodFriday = true;
				else if (year == 2023 && month == 4 && day == 7) // 7th of April
				                                                 // 2023.,
				                                                 // Friday
					goodFriday = true;
				else if (year == 2024 && month == 3 && day == 29) // 29th of
				                                                  // March
				                                                  // 2024.,
				                                                  // Friday
					goodFriday = true;
				else if (year == 2025 && month == 4 && day == 18) // 18th of
				                                                  // April
				                                                  // 2025.,
				                                                  // Friday
					goodFriday = true;
				else if (year == 2026 && month == 4 && day == 3) // 3rd of April
				                                                 // 2026.,
				                                                 // Friday
					goodFriday = true;
				else if (year == 2027 && month == 3 && day == 26) // 26th of
				                                                  // March
				                                                  // 2027.,
				                                                  // Friday
					goodFriday = true;
				else if (year == 2028 && month == 4 && day == 14) // 14th of
				                                                  // April
				                                                  // 2028.,
				                                                  // Friday
					goodFriday = true;
				else if (year == 2029 && month == 3 && day == 30) // 30th of
				                                                  // March
				                                                  // 2029.,
				                                                  // Friday
					goodFriday = true;
				else if (year == 2030 && month == 4 && day == 19) // 19th of
				                                                  // April
				                                                  // 2030.,
				                                                  // Friday
					goodFriday = true;
				else
					goodFriday = false;

			if (!goodFriday)
				return false; // this is not a holiday
		}

		return true;
	}

	/**
	 * Returns true if this date is workday.
	 * Not only Monday through Friday are considered
	 * to be workdays, but also date is considered
	 * to be non-workday in case it is a holiday.
	 */
	public final boolean isWorkday() {
		if (weekdayFlag < 32
		   && !isHoliday())
			return true;
		return false;
	}

	/**
	 * Returns true if this date falls to a saturday.
	 */
	public final boolean isSaturday() {
		// For any date exactly one of isWorkday, isSaturday and isSundayOrHoliday is true. A
		// holiday on a Saturday counts as a holiday, not as a Saturday.
		if (weekdayFlag == 32
		   && !isHoliday())
			return true;
		return false;
	}

	/**
	 * Returns true if this date falls to a sunday or holiday.
	 */
	public final boolean isSundayOrHoliday() {
		if (weekdayFlag == 64)
			return true;
		if (isHoliday())
			return true;

		return false;
	}

	/**
	 * The flag may combine several weekday bits, e.g. 48 tests Friday or Saturday.
	 */
	public final boolean hasFlag(byte flag) {
		if ((weekdayFlag & flag) != 0)
			return true;
		return false;
	}

	/**
	 * @return The date that follows this one.
	 */
	public final CzechDate nextDay() {
		
		return new CzechDate(new Date(toDate().getTime() + 24 * 60 * 60 * 1000));
	}

	/**
	 * @return The day before this date.
	 */
	public final CzechDate previousDay() {
		
		return new CzechDate(new Date(toDate().getTime() - 24 * 60 * 60 * 1000));
	}
	
	private Date toDate() {
		
		// Noon, so that 24 hours either way stay on the neighbouring day across a daylight-saving
		// change. Minutes and seconds keep the values of the moment of the call.
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.DAY_OF_MONTH, day);
		cal.set(Calendar.MONTH, month - 1);
		cal.set(Calendar.YEAR, year);
		cal.set(Calendar.HOUR_OF_DAY, 12);
		
		return cal.getTime();
	}
	
	/**
	 * Returns the current time, shifted by the hour offset, as "(h:mm) ".
	 */
	public static String currentTimeStamp() {
		
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(nowWithOffset());

		int h = calendar.get(Calendar.HOUR_OF_DAY);
		int m = calendar.get(Calendar.MINUTE);
		
		String m_str = Integer.toString(m);
		
		// Minutes are padded to two digits and hours are not, so 9:05 gives "(9:05) ".
		if(m_str.length() == 1)
			m_str = "0" + m_str;

		String result = new StringBuffer().append("(").append(h).append(":")
		    .append(m_str).append(") ").toString();

		return result;
	}
	
	/**
	 * Returns the current time shifted by the given number of hours as "(h:mm) ".
	 */
	public static String timeStampAt(int hours) {
		
		Calendar calendar = Calendar.getInstance();

		// Shifted by the argument, not by hourOffset. At 10:30 an argument of 2 yields "(12:30) ".
		calendar.setTime(new Date(new Date().getTime() + hours * 60 * 60 * 1000));
		int h = calendar.get(Calendar.HOUR_OF_DAY);
		int m = calendar.get(Calendar.MINUTE);
		
		String m_str = Integer.toString(m);
		
		if (m_str.length() == 1)
			m_str = "0" + m_str;

		String result = new StringBuffer().append("(").append(h).append(":").append(m_str).append(") ").toString();

		return result;
	}
	
	public static int currentHour() {
		
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(nowWithOffset());
		
		return calendar.get(Calendar.HOUR_OF_DAY);
	}
	
	/**
	 * Formats a number of minutes as "(h:mm) ".
	 */
	public static String formatMinutes(int mins) {
		
		// Hours are not wrapped at 24: 125 minutes gives "(2:05) " and 1500 gives "(25:00) ".
		int h = mins / 60;
		int m = mins % 60;
		
		String m_str = Integer.toString(m);
		
		if (m_str.length() == 1)
			m_str = "0" + m_str;

		String result = new StringBuffer().append("(").append(h).append(":").append(m_str).append(") ").toString();

		return result;
	}
	
	public static Date nowWithOffset() {
		// The product is int arithmetic, so offsets beyond about 596 hours either way overflow.
		return new Date(new Date().getTime() + hourOffset * 60 * 60 * 1000);
	}

	
	public final String toString() {
		// No zero padding, so 5 March 2024 prints "5.3.2024".
		return new StringBuffer().append(day).append(".").append(month).append(".").append(year).toString();
	}
	
	/**
	 * Returns true if the week number of this date is odd.
	 */
	public final boolean isOddWeek() {
		// Week 0 never reaches this test, since weekOfYear resolves it to the previous year's last
		// week.
		if (weekOfYear(year, month, day) % 2 != 0)
			return true;
		
		else
			return false;
    }
}
