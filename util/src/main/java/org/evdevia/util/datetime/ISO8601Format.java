/*
 * Converts between Calendar values and ISO 8601 text under the java.text.Format contract. format
 * writes one of five layouts chosen by the integer code given at construction, taking the offset
 * from the Calendar itself. parseObject reads a date, then an optional time, an optional
 * three-digit fraction and an optional offset into a new Calendar in the configured zone. Parsing
 * moves a shared ParsePosition forward through extractInt, which reads fixed-width digit runs. Any
 * failure rewinds the index, records the error index and returns null.
 */
package org.evdevia.util.datetime;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.util.Calendar;
import java.util.TimeZone;

public class ISO8601Format extends Format {
	
	private static final long serialVersionUID = 6403675010685159895L;
	/**
	 * Layout codes passed to the constructors and compared by value in format; a UtcTimestamp
	 * receives the same code.
	 */
	public static int DATE_FORMAT = 1;
	public static int DATETIME_FORMAT = 2;
	public static int MILLISECOND_FORMAT = 3;
	public static int DATETIME_FORMAT_NO_TZ = 4;
	public static int MILLISECOND_FORMAT_NO_TZ = 5;

	private int format;
	/**
	 * Used only when parsing, to create the Calendar; format renders in whatever zone the given
	 * Calendar carries.
	 */
	private TimeZone timeZone;
	
	public ISO8601Format(int format) {
		this.format = format;
		this.timeZone = TimeZone.getTimeZone("UTC");
	}

	public ISO8601Format(int format, TimeZone timeZone) {
		this.format = format;
		this.timeZone = timeZone;
	}

	@Override
	public StringBuffer format(Object o, StringBuffer buf, FieldPosition pos) {
		// UtcTimestamp renders itself from the layout code; anything else must be a Calendar or
		// the cast throws ClassCastException. The FieldPosition is ignored.
		if (o instanceof UtcTimestamp)
			return buf.append(((UtcTimestamp)o).toString(this.format));
		
		Calendar c = (Calendar)o;
		
		if (this.format == DATE_FORMAT) {
			// Calendar months are zero-based, so MONTH 0 prints as 01.
			buf.append(String.format("%04d-%02d-%02d",
					c.get(Calendar.YEAR),
					c.get(Calendar.MONTH) + 1,
					c.get(Calendar.DAY_OF_MONTH)
			));
		} else if (this.format == DATETIME_FORMAT) {
			// Total offset from UTC in milliseconds, standard plus daylight saving; exactly zero
			// selects the Z suffix.
			int off = c.get(Calendar.ZONE_OFFSET) + c.get(Calendar.DST_OFFSET);
			if (off == 0) {
				buf.append(String.format("%04d-%02d-%02dT%02d:%02d:%02dZ",
						c.get(Calendar.YEAR),
						c.get(Calendar.MONTH) + 1,
						c.get(Calendar.DAY_OF_MONTH),
						
						c.get(Calendar.HOUR_OF_DAY),
						c.get(Calendar.MINUTE),
						c.get(Calendar.SECOND)
				));
			} else if (off > 0) {
				// An offset of 19800000 ms gives 19800000/3600000 = 5 hours and 330 % 60 = 30
				// minutes, printed +05:30.
				buf.append(String.format("%04d-%02d-%02dT%02d:%02d:%02d+%02d:%02d",
						c.get(Calendar.YEAR),
						c.get(Calendar.MONTH) + 1,
						c.get(Calendar.DAY_OF_MONTH),
						
						c.get(Calendar.HOUR_OF_DAY),
						c.get(Calendar.MINUTE),
						c.get(Calendar.SECOND),
						
						off / (1000*60*60),
						(off / (1000 * 60)) % 60
				));
			} else {
				// Dividing by negated divisors makes both parts positive, so the sign comes only
				// from the literal minus: -19800000 gives 5 and 30, printed -05:30.
				buf.append(String.format("%04d-%02d-%02dT%02d:%02d:%02d-%02d:%02d",
						c.get(Calendar.YEAR),
						c.get(Calendar.MONTH) + 1,
						c.get(Calendar.DAY_OF_MONTH),
						
						c.get(Calendar.HOUR_OF_DAY),
						c.get(Calendar.MINUTE),
						c.get(Calendar.SECOND),
						
						off / -(1000*60*60),
						(off / -(1000 * 60)) % 60
				));
			}
		} else if (this.format == DATETIME_FORMAT_NO_TZ) {
			buf.append(String.format("%04d-%02d-%02dT%02d:%02d:%02d",
					c.get(Calendar.YEAR),
					c.get(Calendar.MONTH) + 1,
					c.get(Calendar.DAY_OF_MONTH),
					
					c.get(Calendar.HOUR_OF_DAY),
					c.get(Calendar.MINUTE),
					c.get(Calendar.SECOND)
			));
		} else if (this.format == MILLISECOND_FORMAT_NO_TZ) {
			buf.append(String.format("%04d-%02d-%02dT%02d:%02d:%02d.%03d",
					c.get(Calendar.YEAR),
					c.get(Calendar.MONTH) + 1,
					c.get(Calendar.DAY_OF_MONTH),
					
					c.get(Calendar.HOUR_OF_DAY),
					c.get(Calendar.MINUTE),
					c.get(Calendar.SECOND),
					
					c.get(Calendar.MILLISECOND)
			));
		} else { // MILLISECOND_FORMAT and any other value
			int off = c.get(Calendar.ZONE_OFFSET) + c.get(Calendar.DST_OFFSET);
			if (off == 0) {
				buf.append(String.format("%04d-%02d-%02dT%02d:%02d:%02d.%03dZ",
						c.get(Calendar.YEAR),
						c.get(Calendar.MONTH) + 1,
						c.get(Calendar.DAY_OF_MONTH),
						
						c.get(Calendar.HOUR_OF_DAY),
						c.get(Calendar.MINUTE),
						c.get(Calendar.SECOND),
						
						c.get(Calendar.MILLISECOND)					
				));
			} else if (off > 0) {
				buf.append(String.format("%04d-%02d-%02dT%02d:%02d:%02d.%03d+%02d:%02d",
						c.get(Calendar.YEAR),
						c.get(Calendar.MONTH) + 1,
						c.get(Calendar.DAY_OF_MONTH),
						
						c.get(Calendar.HOUR_OF_DAY),
						c.get(Calendar.MINUTE),
						c.get(Calendar.SECOND),
						
						c.get(Calendar.MILLISECOND),

						off / (1000*60*60),
						(off / (1000 * 60)) % 60
				));
			} else {
				buf.append(String.format("%04d-%02d-%02dT%02d:%02d:%02d.%03d-%02d:%02d",
						c.get(Calendar.YEAR),
						c.get(Calendar.MONTH) + 1,
						c.get(Calendar.DAY_OF_MONTH),
						
						c.get(Calendar.HOUR_OF_DAY),
						c.get(Calendar.MINUTE),
						c.get(Calendar.SECOND),
						
						c.get(Calendar.MILLISECOND),
						
						off / -(1000*60*60),
						(off / -(1000 * 60)) % 60
				));
			}
		}
		return buf;
	}

	/**
	 * Reads exactly nDigit decimal digits from the current index. On success it advances the index
	 * past them, so "2024-05" with 4 yields 2024 and leaves the index on the dash. On a short or
	 * non-digit run it sets the error index at the first bad character, leaves the index unchanged
	 * and returns -1.
	 */
	private static int extractInt(String str, ParsePosition pos, int nDigit) {
		int ret = 0;
		int idx = pos.getIndex();
		int iDigit = 0;
		while (iDigit < nDigit && idx < str.length() && Character.isDigit(str.charAt(idx))) {
			ret = 10*ret + Character.digit(str.charAt(idx), 10);
			idx++;
			iDigit++;
		}
		if (iDigit < nDigit) {
			pos.setErrorIndex(idx);
			return -1;
		}
		pos.setIndex(idx);
		return ret;
	}

	@Deprecated
	@Override
	public Object parseObject(String str, ParsePosition pos) {
		// Kept so that every failure path can rewind pos to where parsing began.
		int oidx = pos.getIndex();

		int year = extractInt(str, pos, 4);
		if (year < 0) {
			pos.setIndex(oidx);
			return null;
		}
		// Separators must be present exactly; the error index then points at the missing or wrong
		// character.
		if (pos.getIndex() >= str.length() || str.charAt(pos.getIndex()) != '-') {
			pos.setErrorIndex(pos.getIndex());
			pos.setIndex(oidx);
			return null;
		}
		pos.setIndex(pos.getIndex() + 1);
		int month = extractInt(str, pos, 2);
		if (month < 0) {
			pos.setIndex(oidx);
			return null;
		}
		if (pos.getIndex() >= str.length() || str.charAt(pos.getIndex()) != '-') {
			pos.setErrorIndex(pos.getIndex());
			pos.setIndex(oidx);
			return null;
		}
		pos.setIndex(pos.getIndex() + 1);
		int day = extractInt(str, pos, 2);
		if (day < 0) {
			pos.setIndex(oidx);
			return null;
		}
		// getInstance fills every field with the current time, so the time fields are overwritten
		// below on both the date-only and the time path.
		final Calendar c = Calendar.getInstance(this.timeZone);
		// Parsed months are one-based and Calendar months zero-based.
		c.set(year, month - 1, day);
		
		if (pos.getIndex() < str.length() && str.charAt(pos.getIndex()) == 'T') {
			pos.setIndex(pos.getIndex() + 1);
			
			int hour = extractInt(str, pos, 2);
			if (hour < 0) {
				pos.setIndex(oidx);
				return null;
			}
			
			if (pos.getIndex() >= str.length() || str.charAt(pos.getIndex()) != ':') {
				pos.setErrorIndex(pos.getIndex());
				pos.setIndex(oidx);
				return null;
			}
			pos.setIndex(pos.getIndex() + 1);
			
			int minute = extractInt(str, pos, 2);
			if (minute < 0) {
				pos.setIndex(oidx);
				return null;
			}

			if (pos.getIndex() >= str.length() || str.charAt(pos.getIndex()) != ':') {
				pos.setErrorIndex(pos.getIndex());
				pos.setIndex(oidx);
				return null;
			}
			pos.setIndex(pos.getIndex() + 1);
			
			int second = extractInt(str, pos, 2);
			if (second < 0) {
				pos.setIndex(oidx);
				return null;
			}
			
			c.set(Calendar.HOUR_OF_DAY, hour);
			c.set(Calendar.MINUTE, minute);
			c.set(Calendar.SECOND, second);
			// Defaults the fraction to zero so that input ending at the seconds carries no
			// leftover milliseconds.
			c.set(Calendar.MILLISECOND, 0);
			
			// We have only seconds
			if (pos.getIndex() >= str.length() ) 
				return c;
			
			int millis = 0;
			// A fraction must have exactly three digits; without a dot, an offset may follow the
			// seconds directly.
			if (str.charAt(pos.getIndex()) ==  '.') {
				pos.setIndex(pos.getIndex() + 1);
				// We read milliseconds too.
				millis = extractInt(str, pos, 3);
				if (millis < 0) {
					pos.setIndex(oidx);
					return null;
				}
			}
			c.set(Calendar.MILLISECOND, millis);
			
			// Nothing more
			if (pos.getIndex() >= str.length() )
				return c;
			
			int tz_off;
			
			if (str.charAt(pos.getIndex()) == 'Z') {
				pos.setIndex(pos.getIndex() + 1);
				tz_off = 0;
			} else {
				int sign;
				switch (str.charAt(pos.getIndex())) {
				case '+':
					sign = 1;
					break;
				
				case '-':
					sign = -1;
					break;
					
				// Any other trailing character ends the parse successfully, with no offset applied
				// and pos left on that character.
				default:
					// No timezone stuff 
					return c;
				}
				pos.setIndex(pos.getIndex() + 1);
				int tz_hour = extractInt(str, pos, 2);
				if (tz_hour < 0) {
					pos.setIndex(oidx);
					return null;
				}
				// tz_minute can take an optional ':'
				if (pos.getIndex() < str.length() && str.charAt(pos.getIndex()) == ':') {
					pos.setIndex(pos.getIndex() + 1);
				}
				int tz_minute = extractInt(str, pos, 2);
				if (tz_minute < 0) {
					pos.setIndex(oidx);
					return null;
				}
				// For -05:30 this gives -1 * (5*3600000 + 30*60000) = -19800000.
				tz_off = sign * (tz_hour * 3600000 + tz_minute * 60000);
			}
			// Zone offset is chosen so that zone plus DST offset equals the parsed offset
			c.set(Calendar.ZONE_OFFSET, tz_off - c.get(Calendar.DST_OFFSET));
			assert(c.get(Calendar.ZONE_OFFSET) + c.get(Calendar.DST_OFFSET) == tz_off);
			return c;
		}
		// Date-only input becomes midnight in the configured zone.
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c;
	}
}
