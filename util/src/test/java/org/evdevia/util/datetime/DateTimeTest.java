/*
 * Exercises the date helpers. ISO8601Format writes and reads calendars with offsets at several
 * precisions. UtcTimestamp parses, exposes fields and adds months and years, clamping to the
 * month's end. GlobalDate is built from a yyyymmdd integer, and CalendarHelper measures days,
 * months and week starts. A failed parse is checked both ways: with a ParsePosition it returns
 * null and sets an error index, and without one it throws ParseException.
 */
package org.evdevia.util.datetime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

class DateTimeTest {
	private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

	@Test
	void iso8601FormatAndParse() throws ParseException {
		// A +05:30 zone shows that the formatter writes the calendar's own offset.
		final Calendar c = new GregorianCalendar(TimeZone.getTimeZone("GMT+05:30"));
		// clear() empties every field, so fields that are not set afterwards do not carry the
		// current time.
		c.clear();
		c.set(2024, Calendar.FEBRUARY, 29, 13, 4, 5);
		c.set(Calendar.MILLISECOND, 7);
		// The 7 ms are dropped at this precision, and DATE_FORMAT keeps only the date.
		assertEquals("2024-02-29T13:04:05+05:30", new ISO8601Format(ISO8601Format.DATETIME_FORMAT).format(c));
		assertEquals("2024-02-29", new ISO8601Format(ISO8601Format.DATE_FORMAT).format(c));

		final Calendar parsed = (Calendar) new ISO8601Format(ISO8601Format.MILLISECOND_FORMAT)
				.parseObject("2024-02-29T13:04:05.007+05:30");
		// Instants are compared, so the check holds whatever zone the parsed calendar carries.
		assertEquals(c.getTimeInMillis(), parsed.getTimeInMillis());
		// Ending with the seconds: milliseconds zero, not the clock's.
		final Calendar seconds = (Calendar) new ISO8601Format(ISO8601Format.DATETIME_FORMAT).parseObject("2024-03-15T13:45:30");
		assertEquals(0, seconds.get(Calendar.MILLISECOND));

		final ParsePosition pos = new ParsePosition(0);
		assertNull(new ISO8601Format(ISO8601Format.DATE_FORMAT).parseObject("2024/02/29", pos));
		// Index 4 is the slash, where the hyphen between year and month is expected.
		assertEquals(4, pos.getErrorIndex());
		// Without a position, a failure throws: here the 'x' breaks the year.
		assertThrows(ParseException.class, () -> new ISO8601Format(ISO8601Format.DATE_FORMAT).parseObject("20x4-01-01"));
		// Truncated text or an offset of hours alone: null and an error index, no exception.
		for (String truncated : new String[] { "2024", "2024-0", "2024-03-15T13", "2024-03-15T13:45:30+02" }) {
			final ParsePosition p = new ParsePosition(0);
			assertNull(new ISO8601Format(ISO8601Format.DATETIME_FORMAT).parseObject(truncated, p), truncated);
			// Each text runs out exactly at its end. The last one lacks the minutes of its offset.
			assertEquals(truncated.length(), p.getErrorIndex(), truncated);
		}
	}

	@Test
	void utcTimestampParseFormatAndArithmetic() throws ParseException {
		final UtcTimestamp t = new UtcTimestamp("2024-01-31T10:00:00.000Z");
		assertEquals("2024-01-31T10:00:00.000Z", t.toString());
		assertEquals(2024, t.getYear());
		assertEquals(10, t.getHour());
		// 31 January plus one month clamps to 29 February 2024, a leap year. One more year gives
		// 28 February 2025.
		final UtcTimestamp feb = t.cloneAddMonths(1);
		assertEquals("2024-02-29", feb.toString(ISO8601Format.DATE_FORMAT));
		assertEquals("2025-02-28", feb.cloneAddYears(1).toString(ISO8601Format.DATE_FORMAT));
		assertEquals(1, UtcTimestamp.monthsBetween(t, feb));
		// From 31 January to 29 February is 29 days, which counts as one month.
		assertEquals(29, UtcTimestamp.daysBetween(t, feb));
		assertTrue(t.before(feb));
		assertEquals(t, new UtcTimestamp(t.toString()));
		assertThrows(ParseException.class, () -> new UtcTimestamp("2024x01-31"));
	}

	@Test
	void globalDateAndCalendarHelper() {
		// Read as year*10000 + month*100 + day: 2024, 2, 29.
		final GlobalDate d = new GlobalDate(20240229);
		assertEquals(2024, d.getYear());
		assertEquals(2, d.getMonth());
		assertEquals(29, d.getDay());
		assertEquals(d, new GlobalDate(d.toUtcTimestamp()));
		assertTrue(d.before(new GlobalDate(2024, 3, 1)));

		final Calendar a = new GregorianCalendar(UTC);
		a.clear();
		a.set(2024, Calendar.JANUARY, 3, 23, 0);
		final Calendar b = new GregorianCalendar(UTC);
		b.clear();
		b.set(2024, Calendar.MARCH, 1, 1, 0);
		// The elapsed time is 57 days and 2 hours, yet 58 is expected. Counting dates, 3 January
		// to 1 March is 28 + 29 + 1 = 58, so the time of day is ignored. January to March gives 2
		// months.
		assertEquals(58, CalendarHelper.daysBetween(a, b));
		assertEquals(2, CalendarHelper.monthsBetween(a, b));
		// 3 January 2024 is a Wednesday, so the Monday of its week is 1 January. The next
		// assertion shows that the input calendar is left unchanged.
		final Calendar monday = CalendarHelper.cloneToFirstDayOfWeek(a, Calendar.MONDAY);
		assertEquals(1, monday.get(Calendar.DAY_OF_MONTH));
		assertEquals(3, a.get(Calendar.DAY_OF_MONTH));
	}
}
