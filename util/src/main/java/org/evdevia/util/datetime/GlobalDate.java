/*
 * Holds a calendar date without time, both as year, 1-based month and day and as a packed integer
 * yyyymmdd, and keeps the two forms in step: each setter of one form recomputes the other.
 * Equality, hashing and ordering use only the packed value, which sorts chronologically because
 * month and day each take two decimal digits. Conversions go through a GregorianCalendar in the
 * JVM default time zone. As a JPA embeddable, only the yyyymmdd getter and setter lack @Transient,
 * so yyyymmdd is the one persisted property.
 */
package org.evdevia.util.datetime;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.persistence.Embeddable;
import javax.persistence.Transient;

@Embeddable
public class GlobalDate implements Comparable<GlobalDate>, Serializable {
    private static final long serialVersionUID = -2458688803800920831L;
    /**
     * Subclasses that write these fields directly must call ymd2yyyymmdd afterwards, or
     * comparisons see a stale packed value.
     */
    protected int year;
    protected int month;
    protected int day;
    protected Integer yyyymmdd;

    public GlobalDate() {
        // The result is 0-0-0 with yyyymmdd 0, which toString prints as 0-00-00.
        setDate(0, 0, 0);
    }

    public GlobalDate(int year, int month, int day) {
        setDate(year, month, day);
    }

    public GlobalDate(Date date) {
        setDate(date);
    }

    public GlobalDate(Calendar calendar) {
        setDate(calendar);
    }

    public GlobalDate(UtcTimestamp utcTimestamp) {
        setDate(utcTimestamp);
    }

    public GlobalDate(long utcMillis) {
        setDate(utcMillis);
    }

    public GlobalDate(int yyyymmdd) {
        setYyyymmdd(yyyymmdd);
    }

    protected void ymd2yyyymmdd() {
        // Month 3 and day 7 add 300 + 7 = 307 to year * 10000. A month or day outside 0..99 would
        // spill into the neighbouring digits.
        this.yyyymmdd = year * 10000 + month * 100 + day;
    }

    protected void yyyymmdd2ymd() {
        // Reverses the packing: the quotient by 10000 is the year, and the remaining four digits
        // split by 100 into month and day.
        year = yyyymmdd / 10000;
        int mmdd = yyyymmdd - year * 10000;
        month = mmdd / 100;
        day = mmdd - month * 100;
    }

    @Transient
    public void setDate(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
        ymd2yyyymmdd();
    }

    public Date toDate() {
        return toCalendar().getTime();
    }

    public Calendar toCalendar() {
        // Calendar months are 0-based, hence month - 1. The result is midnight in the default time
        // zone, and because GregorianCalendar is lenient by default, out-of-range values roll over
        // rather than being rejected.
        return new GregorianCalendar(year, month - 1, day);
    }

    public UtcTimestamp toUtcTimestamp() {
        return new UtcTimestamp(toCalendar());
    }

    public long toMillis() {
        return toCalendar().getTimeInMillis();
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(year);
        sb.append('-');
        // Month and day are written as exactly two digits through char arithmetic, which assumes
        // values 0..99; the year is not padded.
        sb.append((char) (month / 10 + '0'));
        sb.append((char) (month % 10 + '0'));
        sb.append('-');
        sb.append((char) (day / 10 + '0'));
        sb.append((char) (day % 10 + '0'));
        return sb.toString();
    }

    @Transient
    public void setDate(Date date) {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        setDate(calendar);
    }

    @Transient
    public void setDate(Calendar calendar) {
        setDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));
    }

    @Transient
    public void setDate(UtcTimestamp utcTimestamp) {
        setDate(utcTimestamp.getYear(), utcTimestamp.getMonth(), utcTimestamp.getDay());
    }

    @Transient
    public void setDate(long utcMillis) {
        // The date is read in the JVM default time zone, so the same millisecond value can yield
        // different days on machines set to different zones.
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(utcMillis);
        setDate(calendar);
    }

    public Integer getYyyymmdd() {
        return yyyymmdd;
    }

    public void setYyyymmdd(Integer yyyymmdd) {
        this.yyyymmdd = yyyymmdd;
        yyyymmdd2ymd();
    }

    @Transient
    public int getYear() {
        return year;
    }

    @Transient
    public void setYear(int year) {
        this.year = year;
        ymd2yyyymmdd();
    }

    @Transient
    public int getMonth() {
        return month;
    }

    @Transient
    public void setMonth(int month) {
        this.month = month;
        ymd2yyyymmdd();
    }

    @Transient
    public int getDay() {
        return day;
    }

    @Transient
    public void setDay(int day) {
        this.day = day;
        ymd2yyyymmdd();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + yyyymmdd;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Requires an exact class match, so a subclass instance never equals a GlobalDate, even
        // with the same date.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final GlobalDate other = (GlobalDate) obj;
        if (yyyymmdd.equals(other.yyyymmdd.intValue())) {
            return true;
        }
        return false;
    }

    public int compareTo(GlobalDate o) {
        if (o == null) {
            throw new NullPointerException("compareTo(GlobalDate other): other==null");
        }
        return Integer.valueOf(yyyymmdd).compareTo(o.getYyyymmdd());
    }

    public boolean before(GlobalDate other) {
        if (other == null) {
            throw new NullPointerException("before(GlobalDate other): other==null");
        }
        return yyyymmdd < other.getYyyymmdd();
    }

    public boolean after(GlobalDate other) {
        if (other == null) {
            throw new NullPointerException("after(GlobalDate other): other==null");
        }
        return yyyymmdd > other.getYyyymmdd();
    }
}
