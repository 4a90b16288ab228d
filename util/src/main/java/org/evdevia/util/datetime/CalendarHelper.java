/*
 * Static date arithmetic on Calendar values that ignores time of day. It offers a comparator by
 * year and day of year, plus counts of days, weeks and months between two calendars, each positive
 * when c2 is later. The week helpers share one offset formula, (7 + dayOfWeek - firstDayOfWeek) %
 * 7, which gives how many days a date lies after the start of its week.
 */
package org.evdevia.util.datetime;

import java.util.Calendar;
import java.util.Comparator;

/**
 * Functional helpers for Calendar objects
 * 
 */
public abstract class CalendarHelper {
	public static Comparator<Calendar> DATE_ONLY_COMPARATOR = new Comparator<Calendar>() {
		public int compare(Calendar c1, Calendar c2) {
			// Time fields are never read, so two instants on the same day compare equal.
			int r = (c1.get(Calendar.YEAR) - c2.get(Calendar.YEAR));
			if (r != 0) {
				return r;
			}
			return c1.get(Calendar.DAY_OF_YEAR) - c2.get(Calendar.DAY_OF_YEAR);
		}
	};
	
	public static int daysBetween(Calendar c1, Calendar c2) {
		int yearDays = 0;
		int y1 = c1.get(Calendar.YEAR);
		int y2 = c2.get(Calendar.YEAR);
		if (y2 > y1) {
			// Walking a clone up to y2 adds the length of each year from y1 onward. For example,
			// day 365 of a 365-day year to day 1 of the next year gives 365 + 1 - 365 = 1.
			Calendar c = (Calendar) c1.clone();
			while (c.get(Calendar.YEAR) < y2) {
				yearDays += c.getActualMaximum(Calendar.DAY_OF_YEAR); 
				c.add(Calendar.YEAR, 1);
			}
		} else if (y2 < y1) {
			Calendar c = (Calendar) c2.clone();
			while (c.get(Calendar.YEAR) < y1) {
				yearDays -= c.getActualMaximum(Calendar.DAY_OF_YEAR); 
				c.add(Calendar.YEAR, 1);
			}
		}
		return yearDays + c2.get(Calendar.DAY_OF_YEAR) - c1.get(Calendar.DAY_OF_YEAR);
	}
	
	public static int weeksBetween(Calendar c1, Calendar c2, int firstDayOfWeek) { 
		int days = daysBetween(c1, c2);
		int w1 = c1.get(Calendar.DAY_OF_WEEK);
		int w2 = c2.get(Calendar.DAY_OF_WEEK);
		// Moving both ends back to the start of their weeks makes days a multiple of 7. With
		// Monday first, Wednesday to the following Monday gives 5 + 2 - 0 = 7, one week.
		days += (7 + w1 - firstDayOfWeek) % 7;
		days -= (7 + w2 - firstDayOfWeek) % 7;
		assert (days % 7 == 0);
		return days / 7;
	}

	public static void moveToFirstDayOfWeek(Calendar c, int firstDayOfWeek) {
		int w = c.get(Calendar.DAY_OF_WEEK);
		// Unary minus applies before %, giving a shift of -6..0 days; with Monday first, a
		// Wednesday moves back 2 days.
		c.add(Calendar.DAY_OF_YEAR, -(7 + w - firstDayOfWeek) % 7);
	}

	public static void moveToFirstDayOfWeek(Calendar c) {
		moveToFirstDayOfWeek(c, c.getFirstDayOfWeek());
	}

	public static Calendar cloneToFirstDayOfWeek(Calendar c, int firstDayOfWeek) {
		Calendar ret = (Calendar) c.clone();
		moveToFirstDayOfWeek(ret, firstDayOfWeek);
		return ret;
	}

	public static Calendar cloneToFirstDayOfWeek(Calendar c) {
		return cloneToFirstDayOfWeek(c, c.getFirstDayOfWeek());
	}

	public static int monthsBetween(Calendar c1, Calendar c2) {
		int yearMonths = 0;
		int y1 = c1.get(Calendar.YEAR);
		int y2 = c2.get(Calendar.YEAR);
		if (y2 > y1) {
			Calendar c = (Calendar) c1.clone();
			while (c.get(Calendar.YEAR) < y2) {
				// getActualMaximum(MONTH) is 11 for a Gregorian calendar, so each year adds 12.
				// Day of month plays no part: month 10 of one year to month 1 of the next gives 12
				// + 1 - 10 = 3.
				yearMonths += c.getActualMaximum(Calendar.MONTH) + 1; 
				c.add(Calendar.YEAR, 1);
			}
		} else if (y2 < y1) {
			Calendar c = (Calendar) c2.clone();
			while (c.get(Calendar.YEAR) < y1) {
				yearMonths -= c.getActualMaximum(Calendar.MONTH) + 1; 
				c.add(Calendar.YEAR, 1);
			}
		}
		return yearMonths + c2.get(Calendar.MONTH) - c1.get(Calendar.MONTH);
	}	
}
