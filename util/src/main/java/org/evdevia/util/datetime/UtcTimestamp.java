/*
 * Holds one instant as UTC epoch milliseconds plus a UTC offset in minutes, and derives local
 * calendar fields, calendar arithmetic, comparisons and ISO 8601 style text from that pair. Every
 * local value starts at getLocalTimestamp, which shifts the instant by the offset and by a whole
 * number of days. initDateFields turns that shifted value into year, month and day, and
 * makeUtcMillis turns a date back into milliseconds. The date parts are cached in dateFields, and
 * every method that changes utcMillis or tzOffset clears that cache so the next getter rebuilds
 * it. Ordering, equality and hashing look only at utcMillis.
 */
package org.evdevia.util.datetime;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Calendar;
import java.util.TimeZone;

import javax.persistence.Embeddable;
import javax.persistence.Transient;

@Embeddable
public class UtcTimestamp implements Serializable, Comparable<UtcTimestamp>, Cloneable {
    private static final long serialVersionUID = -4171006885461716579L;

    public static final long MILLISECONDS_PER_SECOND = 1000;
    public static final long MILLISECONDS_PER_MINUTE = 60 * MILLISECONDS_PER_SECOND;
    public static final long MILLISECONDS_PER_HOUR = 60 * MILLISECONDS_PER_MINUTE;
    public static final long MILLISECONDS_PER_DAY = 24 * MILLISECONDS_PER_HOUR;

    /**
     * Linear day number of the day that holds utcMillis 0 at offset 0; makeUtcMillis subtracts it
     * so that its results count milliseconds from that same instant.
     */
    private static final long REF_DAY = 2440588L;
    /**
     * Equals REF_DAY times MILLISECONDS_PER_DAY, so adding it moves the value by whole days and
     * leaves hour, minute, second and millisecond remainders unchanged. It also keeps local
     * timestamps positive for any utcMillis above -REF_TIMESTAMP, so the integer division and
     * remainder used below act as floor operations.
     */
    private static final long REF_TIMESTAMP = 210866803200000L;
    
    /**
     * Index 0 holds the leap-year February length, and indexes 1 to 12 hold the month lengths of a
     * common year; getDaysOfMonth swaps a leap February to index 0.
     */
    private static final int[] DAYS_IN_MONTH = 
    		new int[] { 29, 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };

    @SuppressWarnings("unused")
    private static class DateFields {
        public final int year;
        public final int month;
        public final int day;

        DateFields(int year_, int month_, int day_) {
            year = year_;
            month = month_;
            day = day_;
        }
    }

    private static final TimeZone utcTimezone = TimeZone.getTimeZone("UTC");

    /**
     * Epoch milliseconds of the instant, or null when unset; this field alone decides compareTo,
     * equals and hashCode.
     */
    private Long utcMillis;
    /**
     * Minutes added to UTC to get local time, so a positive value means local time is ahead of
     * UTC; null means no known offset, which local computations treat as zero and the formatter
     * prints with no zone suffix.
     */
    private Integer tzOffset;
    
    
    /**
     * Rebuilt lazily by initDateFields; it is transient, so a deserialized instance starts with
     * null here and recomputes on first use.
     */
    private transient DateFields dateFields;

    @SuppressWarnings("unused")
	@Transient
    private long getLocalTimestamp() {
        // With no instant, the local timestamp is 0, so getHour, getMinute and the other time
        // getters then return 0.
        if (utcMillis == null) {
            return 0L;
        }
        long ts = utcMillis;
        if (tzOffset != null)
            ts += tzOffset * MILLISECONDS_PER_MINUTE;
        ts += REF_TIMESTAMP;
        return ts;
    }

    /**
     * Converts the local linear (Julian) day number into a Gregorian
     * year, month and day.
     */
    private void initDateFields() {
        if (utcMillis == null) {
            dateFields = new DateFields(0, 0, 0);
        } else {
        	long linear_day = getLocalTimestamp();
        	// The local timestamp is positive here, so this division floors to the linear day
        	// number.
        	linear_day /= MILLISECONDS_PER_DAY;
        	
        	// Days outside this window produce 0, 0, 0, the same result as an unset timestamp.
        	if (linear_day < 2363522 || linear_day > 5373484) {
        		dateFields = new DateFields(0, 0, 0);
        		return;
        	}
        	
        	// Worked example: utcMillis 0 at offset 0 gives linear day REF_DAY; j becomes 719469,
        	// y becomes 19 and then 1969, m becomes 10 and d becomes 1; the March-based adjustment
        	// below then yields 1970, 1, 1.
        	long j = linear_day - 1721119;
    		long y = (4 * j - 1) / 146097;
    		j = 4 * j - 146097 * y - 1;
    		long x = j / 4;
    		j = (4 * x + 3) / 1461;
    		y = 100 * y + j;
    		x = 4 * x + 3 - 1461 * j;
    		x = (x + 4) / 4;
    		long m = (5 * x - 3) / 153;
    		x = 5 * x - 3 - 153 * m;
    		long d = (x + 5) / 5;
    		// The arithmetic counts months from March, so m from 0 to 9 means March to December,
    		// while 10 and 11 mean January and February of the next year.
    		if (m < 10) {
    			m = m + 3;
    		} else {
    			m = m - 9;
    			y = y + 1;
    		}
    		dateFields = new DateFields((int) y, (int) m, (int) d);
        }
        
    }
    
    /**
     * Inverse of initDateFields: it returns milliseconds at local midnight of the given date,
     * counted as if the offset were zero. For 1970, 1, 1 the linear day comes to 2440588 and the
     * result is 0. The day is added without checking it, so February 30 of a common year lands on
     * March 2.
     */
    private static long makeUtcMillis(int year, int month, int day) {
		long y = year;
		long m = month;
		
		// Moves January and February to the end of the previous March-based year, so the leap day
		// is the last day of its year.
		if (m > 2) {
			m = m - 3;
		} else {
			m = m + 9;
			y = y - 1;
		}
		
		long c = y;
		c /= 100;
		
		long ya = y - 100 * c;
		
		// Adds whole days for the full centuries, the years within the century and the months
		// since March; the integer divisions drop the leftover quarter days.
		long linear_day = 1721119 + day + (146097 * c) / 4 + (1461 * ya) / 4 + (153 * m + 2) / 5;
		linear_day -= REF_DAY;
		return linear_day * MILLISECONDS_PER_DAY;
	}

	public static boolean isLeapYear(int y) {
		// Gregorian rule: 2024 and 2000 are leap years, and 1900 is not.
		return (y % 4 == 0) && (y % 400 == 0 || y % 100 != 0);
	}

	/**
	 * Returns 0 for a month outside 1 to 12; for example (2024, 2) returns 29 and (2023, 2)
	 * returns 28.
	 */
	public static int getDaysOfMonth(int y, int m) {
		if (m < 1 || m > 12) {
			return 0;
		}
		if (m == 2) {
			if (isLeapYear(y)) {
				m = 0; 
			}
		}
		return DAYS_IN_MONTH[m];
	}
	
	public UtcTimestamp() {
		// Uses offset 0, not the default zone; the no-argument now() uses the default zone
		// instead.
		this(System.currentTimeMillis(), 0);
	}
	
	public UtcTimestamp(UtcTimestamp source) {
		// A null source gives an unset timestamp. dateFields is not copied and is rebuilt on first
		// use.
		if (source == null) {
			tzOffset = null;
			utcMillis = null;
		} else {
			tzOffset = source.tzOffset;
			utcMillis = source.utcMillis;
		}
	}

	public UtcTimestamp(Calendar c) {
	    // A null calendar leaves both fields null.
	    setFromCalendar(c);
	}

	public UtcTimestamp(long millis) {
		this(millis, 0);
	}
	
	public UtcTimestamp(TimeZone timeZone, long millis) {
		// getOffset includes any daylight saving in effect at millis; dividing by 60000 converts
		// it to minutes.
		this(millis, timeZone.getOffset(millis) / 60000);
	}
	
	public UtcTimestamp(TimeZone timeZone) {
		this(timeZone, System.currentTimeMillis());
	}
	
	public UtcTimestamp(long millis, int tzOffset) {
		this.utcMillis = millis;
		this.tzOffset = tzOffset;
	}

	public UtcTimestamp(String s) throws ParseException {
		setString(s);
	}
	
	public static UtcTimestamp now() {
		return new UtcTimestamp(TimeZone.getDefault());
	}
	
	public static UtcTimestamp now(int tzOffset) {
		return new UtcTimestamp(System.currentTimeMillis(), tzOffset);
	}
	
	public static UtcTimestamp now(TimeZone timeZone) {
		return new UtcTimestamp(timeZone);
	}

    public Calendar toCalendar() {
        // Returns null unless both the instant and the offset are known.
        if (utcMillis == null || tzOffset == null) {
            return null;
        }
        Calendar c = Calendar.getInstance(utcTimezone);
        // The calendar is in UTC, so after this line its field getters show local wall-clock time.
        c.setTimeInMillis(utcMillis + tzOffset * MILLISECONDS_PER_MINUTE);
        // When ZONE_OFFSET is set explicitly, the calendar recomputes its instant from the wall
        // fields minus this offset, so getTimeInMillis returns utcMillis again.
        c.set(Calendar.ZONE_OFFSET, tzOffset * (int) MILLISECONDS_PER_MINUTE);
        return c;
    }

	@Transient
	public void setFromCalendar(Calendar c) {
	    if (c != null) {
	        utcMillis = c.getTimeInMillis();
	        // The daylight saving part is added to the zone offset, so the stored offset is the
	        // total local offset at that instant.
	        tzOffset = (c.get(Calendar.ZONE_OFFSET) + c.get(Calendar.DST_OFFSET)) / 60000;
	    } else {
	        utcMillis = null;
	        tzOffset = null;
	    }
	    dateFields = null;
	}

	public Integer getTzOffset() {
		return tzOffset;
	}

	public void setTzOffset(Integer tzOffset) {
		this.tzOffset = tzOffset;
		this.dateFields = null;
	}

	public Long getUtcMillis() {
		return utcMillis;
	}

	public void setUtcMillis(Long utcMillis) {
		this.utcMillis = utcMillis;
		this.dateFields = null;
	}

	@Transient
	public void setDate(int year, int month, int day) {
		// Sets the instant to local midnight of the date; any earlier time of day is dropped.
		// Example: at offset +60, 1970-01-02 gives 86400000 minus 3600000, which is 82800000.
		long ts = makeUtcMillis(year, month, day);
        if (tzOffset != null) {
            ts -= tzOffset * MILLISECONDS_PER_MINUTE;
        }
        utcMillis = ts;
		dateFields = null;
	}
	
	@Transient
	public void setDateTime(int year, int month, int day, int millisOfDay, TimeZone timeZone) {
		int noff = timeZone.getRawOffset();		
		// First guess: treats the wall time as if the zone's raw offset applied, without daylight
		// saving.
		long ts = makeUtcMillis(year, month, day) - noff + millisOfDay;
		int off = timeZone.getOffset(ts);
		// If the real offset at the guessed instant differs, such as 7200000 ms under daylight
		// saving against a raw 3600000 ms, the instant moves by the difference (-3600000 ms here),
		// so the given wall time is kept under that offset.
		if (off != noff) {
			ts += (noff - off);
		}

		// The offset stored is the one found at the first guess.
		tzOffset = off / 60000;
		utcMillis = ts;
		dateFields = null;
	}

	@Transient
	public void setDateTime(int year, int month, int day, int hour, int minute, int second, int ms, TimeZone timeZone) {
		// The sum fits in an int for field values within a day, whose largest total is 86399999
		// ms.
		setDateTime(year, month, day, (int) (hour * MILLISECONDS_PER_HOUR + minute * MILLISECONDS_PER_MINUTE + second * MILLISECONDS_PER_SECOND + ms), timeZone);
	}

	@Transient
	public void setDateTime(int year, int month, int day, int hour, int minute, int second, TimeZone timeZone) {
		setDateTime(year, month, day, (int) (hour * MILLISECONDS_PER_HOUR + minute * MILLISECONDS_PER_MINUTE + second * MILLISECONDS_PER_SECOND), timeZone);
	}

	@Transient
	public void setTimeOfDay(int hour, int minute, int second) {
        setTimeOfDay(hour, minute, second, 0);
    }

    @Transient
    public void setTimeOfDay(int hour, int minute, int second, int millis) {
        // Works on the local timestamp, so this replaces the local wall-clock time, not the UTC
        // time.
        long ts = getLocalTimestamp();
        // Floors to the start of the local day, which is exact because the value is positive, then
        // adds the new time of day.
        ts = (ts / MILLISECONDS_PER_DAY) * MILLISECONDS_PER_DAY + hour * MILLISECONDS_PER_HOUR + minute
                * MILLISECONDS_PER_MINUTE + second * MILLISECONDS_PER_SECOND + millis;
        if (tzOffset != null) {
            ts -= tzOffset * MILLISECONDS_PER_MINUTE;
        }
        // Removes the offset and the day shift again to get back to epoch milliseconds.
        utcMillis = ts - REF_TIMESTAMP;
        dateFields = null;
    }

    @Transient
	public int getYear() {
		// Lazily fills the shared date cache that getMonth, getDay and the other date methods also
		// read.
		if (dateFields == null) {
			initDateFields();
		}
		return dateFields.year;
	}

	@Transient
	public int getMonth() {
		if (dateFields == null) {
			initDateFields();
		}
		return dateFields.month;
	}

	@Transient
	public int getDay() {
		if (dateFields == null) {
			initDateFields();
		}
		return dateFields.day;
	}
	
	// Sunday == 1, ... , Saturday == 7
	@Transient
	public int getDayOfWeek() {
		// Worked example: utcMillis 0 at offset 0 gives (2440588 + 1) % 7 + 1 = 5, which is
		// Thursday in this numbering.
		return (int) ((getLocalTimestamp() / MILLISECONDS_PER_DAY + 1) % 7)
				+ 1;
	}

	@Transient
	public int getDaysOfMonth() {
		if (dateFields == null) {
			initDateFields();
		}
		// Uses the cached local year and month, so the result follows the offset.
		return getDaysOfMonth(dateFields.year, dateFields.month);
	}

	@Transient
	public boolean isLeapYear() {
		if (dateFields == null) {
			initDateFields();
		}
		return isLeapYear(dateFields.year);
	}

	@Transient
	public int getHour() {
		// Works on the local timestamp, so the hour shown follows tzOffset.
		return (int) ((getLocalTimestamp() / MILLISECONDS_PER_HOUR) % 24);
	}

	@Transient
	public int getMinute() {
		return (int) ((getLocalTimestamp() / MILLISECONDS_PER_MINUTE) % 60);
	}

	@Transient
	public int getSecond() {
		return (int) ((getLocalTimestamp() / MILLISECONDS_PER_SECOND) % 60);
	}

	@Transient
	public int getMilliSecond() {
		return (int) (getLocalTimestamp() % MILLISECONDS_PER_SECOND);
	}

	public void addMilliSeconds(long ms) {
		// Unboxes utcMillis, so an unset timestamp throws NullPointerException. tzOffset is left
		// as it is, so the wall clock moves by exactly ms.
		utcMillis += ms;
		dateFields = null;
	}

	public void addSeconds(long s) {
		addMilliSeconds(s * MILLISECONDS_PER_SECOND);
	}

	public void addMinutes(long m) {
		addMilliSeconds(m * MILLISECONDS_PER_MINUTE);
	}

	public void addHours(long h) {
		addMilliSeconds(h * MILLISECONDS_PER_HOUR);
	}

	public void addDays(long d) {
		// Adds a fixed 24 hours per day; a daylight saving change is only taken into account by
		// add(TimeZone, ...).
		addMilliSeconds(d * MILLISECONDS_PER_DAY);
	}

	public void addMonths(int m) {
		if (dateFields == null) {
			initDateFields();
		}
		// Counts months from year 0, then splits the count back into year and 1-based month; for
		// example 2021-01 plus 1 gives mmm = 24253, so mm = 2 and yy = 2021.
		int mmm = dateFields.year * 12 + (dateFields.month - 1) + m;
		int mm = mmm % 12 + 1;
		int yy = mmm / 12;
		int dd = dateFields.day;
		int dom = getDaysOfMonth(yy, mm);
		// A day that is the last of its month, or that does not fit the target month, snaps to the
		// target month's last day: Jan 31 plus 1 month in 2021 gives Feb 28, and Feb 28 plus 1
		// month in 2021 gives Mar 31.
		if (dd == getDaysOfMonth(dateFields.year, dateFields.month) || dd > dom) {
			dd = dom;
		}

		long ts = makeUtcMillis(yy, mm, dd);
		// Keeps the local time of day, then converts the new local instant back to UTC by removing
		// the offset.
		ts += (getLocalTimestamp() % MILLISECONDS_PER_DAY);
        if (tzOffset != null) {
            ts -= tzOffset * MILLISECONDS_PER_MINUTE;
        }
        utcMillis = ts;
		dateFields = null;
	}

	public void addYears(int y) {
		if (dateFields == null) {
			initDateFields();
		}
		int dd = dateFields.day;
		// Only the last day of February is clamped: Feb 29, 2020 plus 1 year gives Feb 28, 2021,
		// and Feb 28, 2021 plus 3 years gives Feb 29, 2024. Any other day is kept as it is.
		if (dateFields.month == 2
				&& dd == getDaysOfMonth(dateFields.year, dateFields.month)) {
			dd = getDaysOfMonth(dateFields.year + y, dateFields.month);
		}
		long ts = makeUtcMillis(dateFields.year + y, dateFields.month, dd);
		ts += (getLocalTimestamp() % MILLISECONDS_PER_DAY);
        if (tzOffset != null) {
            ts -= tzOffset * MILLISECONDS_PER_MINUTE;
        }
        utcMillis = ts;
		dateFields = null;
	}

	public void add(int field, int amount) {
		// Field codes not listed below leave the timestamp unchanged.
		switch (field) {
		case Calendar.YEAR:
			addYears(amount);
			break;
		case Calendar.MONTH:
			addMonths(amount);
			break;
		case Calendar.DATE:
		case Calendar.DAY_OF_YEAR:
			addDays(amount);
			break;
		case Calendar.HOUR:
		case Calendar.HOUR_OF_DAY:
			addHours(amount);
			break;
		case Calendar.MINUTE:
			addMinutes(amount);
			break;
		case Calendar.SECOND:
			addSeconds(amount);
			break;
		case Calendar.MILLISECOND:
			addMilliSeconds(amount);
			break;
		}
	}

	public UtcTimestamp cloneAdd(int field, int amount) {
		// Works on a copy, so this instance stays unchanged.
		UtcTimestamp ret = (UtcTimestamp) this.clone();
		ret.add(field, amount);
		return ret;
	}

	public UtcTimestamp cloneAddYears(int amount) {
		return cloneAdd(Calendar.YEAR, amount);
	}

	public UtcTimestamp cloneAddMonths(int amount) {
		return cloneAdd(Calendar.MONTH, amount);
	}

	public UtcTimestamp cloneAddDays(int amount) {
		return cloneAdd(Calendar.DATE, amount);
	}

	public UtcTimestamp cloneAddHours(int amount) {
		return cloneAdd(Calendar.HOUR_OF_DAY, amount);
	}

	public UtcTimestamp cloneAddMinutes(int amount) {
		return cloneAdd(Calendar.MINUTE, amount);
	}

	public UtcTimestamp cloneAddSeconds(int amount) {
		return cloneAdd(Calendar.SECOND, amount);
	}

	public UtcTimestamp cloneAddMillis(int amount) {
		return cloneAdd(Calendar.MILLISECOND, amount);
	}

	public void add(TimeZone timeZone, int field, int amount) {
		if (timeZone != null) {
			// Now we have to consider timezoneoffset-crossings
			int old_off = timeZone.getOffset(utcMillis);
			add(field, amount);
			int new_off = timeZone.getOffset(utcMillis);
			// If the zone's offset changed across the step, the offset moves by the change and the
			// instant moves back by it, which keeps the local wall time. Example: from 3600000 to
			// 7200000 ms, tzOffset grows by 60 and utcMillis drops by 3600000.
			if (old_off != new_off) {
				tzOffset += (new_off - old_off) / 60000;
				utcMillis -= (new_off - old_off);
			}
		} else {
			add(field, amount);
		}
	}
    

	public UtcTimestamp cloneToFirstDayOfWeek(int firstDayOfWeek, TimeZone timeZone) {
		UtcTimestamp ret = (UtcTimestamp) this.clone();
		ret.moveToFirstDayOfWeek(firstDayOfWeek, timeZone);
		return ret;
	}

	public void moveToFirstDayOfWeek(int firstDayOfWeek, TimeZone timeZone) {
		int w = getDayOfWeek();
		// Steps back to the most recent firstDayOfWeek, counting today. Example: Thursday (5) with
		// Monday (2) as the first day goes back (7 + 5 - 2) % 7 = 3 days.
		add(timeZone, Calendar.DATE, -((7 + w - firstDayOfWeek) % 7));
	}
	
	public static int daysBetween(UtcTimestamp t1, UtcTimestamp t2) {
		// Compares local day numbers, each under its own offset, so the time of day is ignored.
		return (int) ((t2.getLocalTimestamp() / MILLISECONDS_PER_DAY)
				- (t1.getLocalTimestamp() / MILLISECONDS_PER_DAY));
	}

	public static int weeksBetween(UtcTimestamp t1, UtcTimestamp t2, int firstDayOfWeek) {
		int days = daysBetween(t1, t2);
		int w1 = t1.getDayOfWeek();
		int w2 = t2.getDayOfWeek();
		// Moves both days back to their week starts, which makes the day count a multiple of 7.
		// Example: Thursday to the following Tuesday with Monday first gives 5 + 3 - 1 = 7, which
		// is 1 week.
		days += (7 + w1 - firstDayOfWeek) % 7;
		days -= (7 + w2 - firstDayOfWeek) % 7;
		assert (days % 7 == 0);
		return days / 7;
	}

	public static int monthsBetween(UtcTimestamp t1, UtcTimestamp t2) {
		// Counts calendar months and ignores the day, so Jan 31 to Feb 1 is 1.
		return t2.getMonth() - t1.getMonth() + 12 * (t2.getYear() - t1.getYear());
	}

	public String toString(int format) {
	    // An unset timestamp has no text form.
	    if (utcMillis == null) {
	        return null;
	    }
		if (dateFields == null) {
			initDateFields();
		}
		if (format == ISO8601Format.DATE_FORMAT) {
			return String.format("%04d-%02d-%02d", dateFields.year, dateFields.month, dateFields.day);
		} else if (format == ISO8601Format.DATETIME_FORMAT) {
			long ts = getLocalTimestamp();
            if (tzOffset != null) {
    			if (tzOffset == 0) {
    				return String.format("%04d-%02d-%02dT%02d:%02d:%02dZ", dateFields.year, dateFields.month,
    						dateFields.day, (int) ((ts / MILLISECONDS_PER_HOUR) % 24), (int) ((ts / MILLISECONDS_PER_MINUTE) % 60),
    						(int) ((ts / MILLISECONDS_PER_SECOND) % 60));
    			} else if (tzOffset > 0) {
    				return String.format("%04d-%02d-%02dT%02d:%02d:%02d+%02d:%02d", dateFields.year, dateFields.month, dateFields.day, (int) ((ts / MILLISECONDS_PER_HOUR) % 24),
    						(int) ((ts / MILLISECONDS_PER_MINUTE) % 60), (int) ((ts / MILLISECONDS_PER_SECOND) % 60), tzOffset / 60, tzOffset % 60);
    			} else {
    				// A negative offset prints its absolute value after '-', so -330 minutes
    				// becomes -05:30.
    				return String.format("%04d-%02d-%02dT%02d:%02d:%02d-%02d:%02d", dateFields.year, dateFields.month, dateFields.day, (int) ((ts / MILLISECONDS_PER_HOUR) % 24),
    						(int) ((ts / MILLISECONDS_PER_MINUTE) % 60), (int) ((ts / MILLISECONDS_PER_SECOND) % 60), -tzOffset / 60, -tzOffset % 60);
    			}
            } else {
                return String.format("%04d-%02d-%02dT%02d:%02d:%02d", dateFields.year, dateFields.month, dateFields.day, (int) ((ts / MILLISECONDS_PER_HOUR) % 24),
                        (int) ((ts / MILLISECONDS_PER_MINUTE) % 60), (int) ((ts / MILLISECONDS_PER_SECOND) % 60));
            }
		} else if (format == ISO8601Format.DATETIME_FORMAT_NO_TZ) {
            long ts = getLocalTimestamp();
            return String.format("%04d-%02d-%02dT%02d:%02d:%02d", dateFields.year, dateFields.month, dateFields.day, (int) ((ts / MILLISECONDS_PER_HOUR) % 24),
                    (int) ((ts / MILLISECONDS_PER_MINUTE) % 60), (int) ((ts / MILLISECONDS_PER_SECOND) % 60));
		} else if (format == ISO8601Format.MILLISECOND_FORMAT_NO_TZ) {
            long ts = getLocalTimestamp();
            return String.format("%04d-%02d-%02dT%02d:%02d:%02d.%03d", dateFields.year, dateFields.month, dateFields.day, (int) ((ts / MILLISECONDS_PER_HOUR) % 24),
                    (int) ((ts / MILLISECONDS_PER_MINUTE) % 60), (int) ((ts / MILLISECONDS_PER_SECOND) % 60), (int) (ts % MILLISECONDS_PER_SECOND));
		} else {
			// Any format value not matched above, including MILLISECOND_FORMAT, gives milliseconds
			// and a zone suffix.
			long ts = getLocalTimestamp();
			if (tzOffset != null) {
				if (tzOffset == 0) {
					return String.format("%04d-%02d-%02dT%02d:%02d:%02d.%03dZ", dateFields.year, dateFields.month,
							dateFields.day, (int) ((ts / MILLISECONDS_PER_HOUR) % 24), (int) ((ts / MILLISECONDS_PER_MINUTE) % 60),
							(int) ((ts / MILLISECONDS_PER_SECOND) % 60), (int) (ts % MILLISECONDS_PER_SECOND));
				} else if (tzOffset > 0) {
					return String.format("%04d-%02d-%02dT%02d:%02d:%02d.%03d+%02d:%02d", dateFields.year,
							dateFields.month, dateFields.day, (int) ((ts / MILLISECONDS_PER_HOUR) % 24),
							(int) ((ts / MILLISECONDS_PER_MINUTE) % 60), (int) ((ts / MILLISECONDS_PER_SECOND) % 60), (int) (ts % MILLISECONDS_PER_SECOND),
							tzOffset / 60, tzOffset % 60);
				} else {
					return String.format("%04d-%02d-%02dT%02d:%02d:%02d.%03d-%02d:%02d", dateFields.year,
							dateFields.month, dateFields.day, (int) ((ts / MILLISECONDS_PER_HOUR) % 24),
							(int) ((ts / MILLISECONDS_PER_MINUTE) % 60), (int) ((ts / MILLISECONDS_PER_SECOND) % 60), (int) (ts % MILLISECONDS_PER_SECOND), -tzOffset
									/ 60, -tzOffset % 60);
				}
			} else {
                return String.format("%04d-%02d-%02dT%02d:%02d:%02d.%03d", dateFields.year,
                        dateFields.month, dateFields.day, (int) ((ts / MILLISECONDS_PER_HOUR) % 24),
                        (int) ((ts / MILLISECONDS_PER_MINUTE) % 60), (int) ((ts / MILLISECONDS_PER_SECOND) % 60), (int) (ts % MILLISECONDS_PER_SECOND));
			}
		}
	}
    
    @Transient
    public void setString(String s) throws ParseException {
        // pos always points at the start of the field being read, so a ParseException reports that
        // offset. All checks run before any field is changed, so a failed parse leaves this
        // timestamp unchanged.
        int pos = 0;
        
        try {
            int y = Integer.valueOf(s.substring(pos, pos+4));
            pos += 4;
            if (s.charAt(pos) != '-') {
                throw new ParseException(s, pos);
            }
            pos++;
            int m = Integer.valueOf(s.substring(pos, pos+2));
            pos += 2;
            if (s.charAt(pos) != '-') {
                throw new ParseException(s, pos);
            }
            pos++;
            int d = Integer.valueOf(s.substring(pos, pos+2));
            pos += 2;
            
            // Input that ends right after the day is read as a date alone.
            if (pos < s.length()) {
                if (s.charAt(pos) != 'T') {
                    throw new ParseException(s, pos);
                }
                pos++;
                int hh = Integer.valueOf(s.substring(pos, pos+2));
                pos += 2;
                if (s.charAt(pos) != ':') {
                    throw new ParseException(s, pos);
                }
                pos++;
                int mm = Integer.valueOf(s.substring(pos, pos+2));
                pos += 2;
                if (s.charAt(pos) != ':') {
                    throw new ParseException(s, pos);
                }
                pos++;
                int ss = Integer.valueOf(s.substring(pos, pos+2));
                pos += 2;
                long ms = hh * MILLISECONDS_PER_HOUR + mm * MILLISECONDS_PER_MINUTE + ss * MILLISECONDS_PER_SECOND;
                if (pos < s.length() && s.charAt(pos) == '.') {
                    // Read millisec
                    pos++;
                    int l = 0;
                    // Counts every fraction digit but uses at most the first three, then scales
                    // shorter fractions: ".5" gives 500, ".25" gives 250, ".1234" gives 123. A '.'
                    // followed by no digit makes valueOf fail, which is reported as a
                    // ParseException.
                    while(pos + l < s.length() && Character.isDigit(s.charAt(pos + l))) {
                        l++;
                    }
                    int sss = Integer.valueOf(s.substring(pos, pos+(l>3?3:l)));
                    switch(l) {
                    case 1:
                        sss *= 100;
                        break;
                    case 2:
                        sss *= 10;
                        break;
                    }
                    ms += sss;
                    pos += l;
                }

                Integer tz_off = null;
                // With no zone suffix, tz_off stays null and the time is stored with no known
                // offset.
                if (pos < s.length()) {
                    if (s.charAt(pos) == 'Z') {
                        pos++;
                        tz_off = 0;
                    } else if (s.charAt(pos) == '+') {
                        pos++;
                        // Read pos offset
                        int tz_hh = Integer.valueOf(s.substring(pos, pos+2));
                        pos += 2;
                        if (s.charAt(pos) != ':') {
                            throw new ParseException(s, pos);
                        }
                        pos++;
                        int tz_mm = Integer.valueOf(s.substring(pos, pos+2));
                        pos += 2;
                        tz_off = tz_hh * 60 + tz_mm;
                    } else if (s.charAt(pos) == '-') {
                        pos++;
                        // Read neg offset
                        int tz_hh = Integer.valueOf(s.substring(pos, pos+2));
                        pos += 2;
                        if (s.charAt(pos) != ':') {
                            throw new ParseException(s, pos);
                        }
                        pos++;
                        int tz_mm = Integer.valueOf(s.substring(pos, pos+2));
                        pos += 2;
                        tz_off = (-60) * tz_hh - tz_mm;
                    } else {
                        throw new ParseException(s, pos);
                    }
                    // Text after the zone suffix is rejected.
                    if (pos < s.length()) {
                        throw new ParseException(s, pos);
                    }
                }
                
                // The offset is set first so that setDate removes it from local midnight; the time
                // of day is then added to that instant.
                this.setTzOffset(tz_off);
                this.setDate(y, m, d);
                this.addMilliSeconds(ms);
                
            } else {
                // A date alone is stored as midnight with no known offset.
                this.setTzOffset(null);
                this.setDate(y, m, d);
            }
        } catch (NumberFormatException e) {
            throw new ParseException(s, pos);
        }
    }

	public String toString() {
		// Uses the millisecond format with a zone suffix.
		return toString(ISO8601Format.MILLISECOND_FORMAT);
	}

    @SuppressWarnings("boxing")
    public int compareTo(UtcTimestamp o) {
        // A null argument and an unset instant both sort first; the offset is not compared.
        if (o == null) {
            return 1;
        }
        if (utcMillis == null) {
            if (o.utcMillis == null)
                return 0;
            else
                return -1;
        }
        if (o.utcMillis == null) {
            return 1;
        }            
        return utcMillis < o.utcMillis ? -1 : (utcMillis > o.utcMillis ? 1 : 0);
    }

    public boolean before(UtcTimestamp other) {
        if (other != null) {
            // Unboxes both values, so both instants must be set; a null other returns false.
            return getUtcMillis() < other.getUtcMillis();
        }
        
        return false;
    }
    
    public boolean after(UtcTimestamp other) {
        if (other != null) {
            // A null other returns true; both values are unboxed as in before.
            return getUtcMillis() > other.getUtcMillis();
        }
        
        return true;
    }
    
    @Override
	public boolean equals(Object o) {
    	if (o == null || !(o instanceof UtcTimestamp)) {
    		return false;
    	}
    	
    	UtcTimestamp ts = (UtcTimestamp) o;
    	// Equality uses only the instant, so the same moment at different offsets is equal, which
    	// matches compareTo and hashCode.
    	if (getUtcMillis() == null) {
    	    return ts.getUtcMillis() == null;
    	}
    	return getUtcMillis().equals(ts.getUtcMillis());
    }
    
    @Override
    protected Object clone() {
    	// Copies through the copy constructor, so the clone shares no cache with this instance.
    	return new UtcTimestamp(this);
    }
    
    @Override
    public int hashCode() {
        if (getUtcMillis() == null) {
            return -1;
        }
        // Multiplies the 64-bit value and keeps its low 32 bits, so equal instants always hash
        // alike; an unset instant hashes to -1.
        return (int) (419430343L * getUtcMillis());
    }
}
