/*
 * Converts between Calendar values and ISO 8601 style text in five layouts chosen by an integer id
 * fixed at construction. format writes a Calendar's own fields, and its own zone offset where the
 * layout has one. parseObject reads year-month-day, then an optional time, fraction and zone, into
 * a Calendar built in the configured time zone. The two methods share only the format id and time
 * zone. On a parse failure the ParsePosition index is restored and null is returned, as
 * java.text.Format expects.
 */
package org.evdevia.util.datetime;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * A java.text.Format implementation for simple common ISO8601 date formats.
 */
public class ISO8601Format extends Format {
    private static final long serialVersionUID = 6403675010685159895L;
    /**
     * Format date alone (e.g. <code>"1968-08-15"</code>).
     */
    public static int                 DATE_FORMAT                    = 1;
    /**
     * Format date/time with seconds resolution (e.g.
     * <code>"2009-06-02T12:34:56+0234"</code>).
     */
    public static int                 DATETIME_FORMAT                = 2;
    /**
     * Format date/time with milliseconds resolution (e.g.
     * <code>"2009-06-02T12:34:56.789+0234"</code>).
     */
    public static int                 MILLISECOND_FORMAT             = 3;
    /**
     * Format date/time with seconds resolution disregarding calendar timezone
     * (e.g. <code>"2009-06-02T12:34:56"</code>).
     */
    public static int                 DATETIME_FORMAT_NO_TZ          = 4;
    /**
     * Format date/time with milliseconds resolution disregarding calendar
     * timezone (e.g. <code>"2009-06-02T12:34:56.789"</code>).
     */
    public static int                 MILLISECOND_FORMAT_NO_TZ       = 5;
    /**
     * One of the format identifiers defined above.
     */
    private int                       format;
    /**
     * The timezone to construct calendars with (when parsing).
     */
    private TimeZone                  timeZone;

    /**
     * Constructor using UTC time zone for parsing.
     * 
     * @param format
     */
    public ISO8601Format(int format) {
        // timeZone is read only by parseObject; formatting always uses the zone of the Calendar
        // passed in.
        this.format = format;
        timeZone = TimeZone.getTimeZone("UTC");
    }

    public ISO8601Format(int format, TimeZone timeZone) {
        this.format = format;
        this.timeZone = timeZone;
    }

    /**
     * An unrecognised format id falls through to the final branch and is written in the
     * millisecond-with-zone layout.
     */
    @Override
    public StringBuffer format(Object o, StringBuffer buf, FieldPosition pos) {

        // UtcTimestamp values are handed the same format id and appended as returned, bypassing
        // the Calendar logic below.
        if (o instanceof UtcTimestamp) {
            return buf.append(((UtcTimestamp) o).toString(format));
        }
        int off;
        // Any other non-null type throws ClassCastException here. A null argument fails with
        // NullPointerException at the first field read.
        Calendar c = (Calendar) o;
        if (format == DATE_FORMAT) {
            // Calendar months are zero-based, hence the +1 here and in every layout below.
            buf.append(String.format("%04d-%02d-%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH)));
        } else if (format == DATETIME_FORMAT) {
            // The offset is in milliseconds and includes daylight saving. For example, +02:30
            // gives 9000000.
            off = c.get(Calendar.ZONE_OFFSET) + c.get(Calendar.DST_OFFSET);
            if (off == 0) {
                buf.append(String.format("%04d-%02d-%02dT%02d:%02d:%02dZ", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c
                        .get(Calendar.SECOND)));
            } else if (off > 0) {
                // For 9000000 this gives 9000000/3600000 = 2 hours and (9000000/60000) % 60 = 150
                // % 60 = 30 minutes, written as "+0230" without a colon.
                buf.append(String.format("%04d-%02d-%02dT%02d:%02d:%02d+%02d%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c
                        .get(Calendar.SECOND), off / 3600000, (off / 60000) % 60));
            } else {
                // Dividing by negative constants makes both parts positive, so -18000000 becomes
                // "-0500".
                buf.append(String.format("%04d-%02d-%02dT%02d:%02d:%02d-%02d%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c
                        .get(Calendar.SECOND), off / -3600000, (off / -60000) % 60));
            }
        } else if (format == DATETIME_FORMAT_NO_TZ) {
            buf.append(String.format("%04d-%02d-%02dT%02d:%02d:%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c
                    .get(Calendar.SECOND)));
        } else if (format == MILLISECOND_FORMAT_NO_TZ) {
            buf.append(String.format("%04d-%02d-%02dT%02d:%02d:%02d.%03d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND), c
                    .get(Calendar.MILLISECOND)));
        } else {
            off = c.get(Calendar.ZONE_OFFSET) + c.get(Calendar.DST_OFFSET);
            if (off == 0) {
                buf.append(String.format("%04d-%02d-%02dT%02d:%02d:%02d.%03dZ", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c
                        .get(Calendar.SECOND), c.get(Calendar.MILLISECOND)));
            } else if (off > 0) {
                buf.append(String.format("%04d-%02d-%02dT%02d:%02d:%02d.%03d+%02d%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c
                        .get(Calendar.SECOND), c.get(Calendar.MILLISECOND), off / 3600000, (off / 60000) % 60));
            } else {
                buf.append(String.format("%04d-%02d-%02dT%02d:%02d:%02d.%03d-%02d%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c
                        .get(Calendar.SECOND), c.get(Calendar.MILLISECOND), off / -3600000, (off / -60000) % 60));
            }
        }
        return buf;
    }

    /**
     * Reads exactly nDigit decimal digits starting at pos. For example, "20091" with nDigit 4
     * yields 2009 and leaves the fifth digit unread. If fewer digits are present, it returns -1,
     * sets the error index at the first non-digit and leaves the index unchanged.
     */
    private static int extractInt(String text, ParsePosition pos, int nDigit) {
        int ret = 0;
        int idx = pos.getIndex();
        int iDigit = 0;
        for (iDigit = 0; iDigit < nDigit && idx < text.length() && Character.isDigit(text.charAt(idx)); ++idx, ++iDigit) {
            ret = 10 * ret + Character.digit(text.charAt(idx), 10);
        }
        if (iDigit < nDigit) {
            pos.setErrorIndex(idx);
            return -1;
        }
        pos.setIndex(idx);
        return ret;
    }

    /**
     * Each failure path restores the starting index before returning null. The error index is set
     * at the missing separator or by extractInt.
     */
    @Override
    public Object parseObject(String text, ParsePosition pos) {

        int oidx = pos.getIndex();

        int year = extractInt(text, pos, 4);
        if (year < 0) {
            pos.setIndex(oidx);
            return null;
        }
        if (pos.getIndex() >= text.length() || text.charAt(pos.getIndex()) != '-') {
            pos.setErrorIndex(pos.getIndex());
            pos.setIndex(oidx);
            return null;
        }
        pos.setIndex(pos.getIndex() + 1);
        int month = extractInt(text, pos, 2);
        if (month < 0) {
            pos.setIndex(oidx);
            return null;
        }
        if (pos.getIndex() >= text.length() || text.charAt(pos.getIndex()) != '-') {
            pos.setErrorIndex(pos.getIndex());
            pos.setIndex(oidx);
            return null;
        }
        pos.setIndex(pos.getIndex() + 1);
        int day = extractInt(text, pos, 2);
        if (day < 0) {
            pos.setIndex(oidx);
            return null;
        }

        Calendar c = Calendar.getInstance(timeZone);

        // getInstance starts at the current time, so every branch below must overwrite the time
        // fields. Otherwise the result would carry today's clock time.
        c.set(year, month - 1, day);
        // Text with only a date is complete without a 'T'. The index stays just after the day, so
        // any trailing text is left unconsumed.
        if (pos.getIndex() >= text.length() || text.charAt(pos.getIndex()) != 'T') {
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            return c;
        }
        // Hours, minutes and seconds each need exactly two digits, separated by ':'.
        pos.setIndex(pos.getIndex() + 1);

        int hour = extractInt(text, pos, 2);
        if (hour < 0) {
            pos.setIndex(oidx);
            return null;
        }
        if (pos.getIndex() >= text.length() || text.charAt(pos.getIndex()) != ':') {
            pos.setErrorIndex(pos.getIndex());
            pos.setIndex(oidx);
            return null;
        }
        pos.setIndex(pos.getIndex() + 1);

        int minute = extractInt(text, pos, 2);
        if (minute < 0) {
            pos.setIndex(oidx);
            return null;
        }
        if (pos.getIndex() >= text.length() || text.charAt(pos.getIndex()) != ':') {
            pos.setErrorIndex(pos.getIndex());
            pos.setIndex(oidx);
            return null;
        }
        pos.setIndex(pos.getIndex() + 1);

        int second = extractInt(text, pos, 2);
        if (second < 0) {
            pos.setIndex(oidx);
            return null;
        }

        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, second);
        // Milliseconds are cleared now so that a return right after the seconds does not keep the
        // current time's fraction.
        c.set(Calendar.MILLISECOND, 0);

        // Without a fraction or zone suffix, the calendar keeps the configured time zone's offset.
        if (pos.getIndex() >= text.length()) {
            return c;
        }

        int millis = 0;
        // A fraction, when present, must have exactly three digits. "12:34:56.7Z" fails here.
        if (text.charAt(pos.getIndex()) == '.') {
            pos.setIndex(pos.getIndex() + 1);
            millis = extractInt(text, pos, 3);
            if (millis < 0) {
                pos.setIndex(oidx);
                return null;
            }
        }
        c.set(Calendar.MILLISECOND, millis);
        if (pos.getIndex() >= text.length()) {
            return c;
        }

        int sign;
        int tz_hour;
        int tz_minute;
        int tz_off;
        // 'Z' means an offset of zero. Otherwise only '+' or '-' followed by four digits (hhmm, no
        // colon) is accepted.
        if (text.charAt(pos.getIndex()) == 'Z') {
            pos.setIndex(pos.getIndex() + 1);
            tz_off = 0;
        } else {
            sign = 0;
            switch (text.charAt(pos.getIndex())) {
                case '+':
                    sign = 1;
                    break;
                case '-':
                    sign = -1;
                    break;
                default:
                    // Any other character ends parsing successfully, with the configured zone kept
                    // and the index left on that character.
                    return c;
            }
            pos.setIndex(pos.getIndex() + 1);

            tz_hour = extractInt(text, pos, 2);
            if (tz_hour < 0) {
                pos.setIndex(oidx);
                return null;
            }

            // The minutes are read immediately after the hours, so "+02:30" fails at the colon.
            tz_minute = extractInt(text, pos, 2);
            if (tz_minute < 0) {
                pos.setIndex(oidx);
                return null;
            }
            // For "-0530" this gives -1 * (5*3600000 + 30*60000) = -19800000.
            tz_off = sign * (tz_hour * 3600000 + tz_minute * 60000);
        }
        // The zone offset is stored minus the calendar's current daylight-saving offset, so that
        // their sum equals the parsed offset. For example, with a DST offset of 3600000 and tz_off
        // 9000000, the zone offset is set to 5400000.
        c.set(Calendar.ZONE_OFFSET, tz_off - c.get(Calendar.DST_OFFSET));
        assert c.get(Calendar.ZONE_OFFSET) + c.get(Calendar.DST_OFFSET) == tz_off;

        return c;
    }

}
