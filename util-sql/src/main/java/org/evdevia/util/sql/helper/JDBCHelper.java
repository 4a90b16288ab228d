/*
 * Static helpers that convert between JDBC result sets or prepared statements and nullable Java
 * values. Each primitive getter reads the column and then asks wasNull, so SQL NULL becomes a Java
 * null rather than 0 or false. Each setter given null calls setNull with a matching java.sql.Types
 * code. Timestamps convert to Instant or to fractional epoch seconds, and enums are stored either
 * by ordinal or by name. I18nString values round-trip through a small JSON-like text of
 * language-to-translation pairs: getI18nString checks the shape with the regular expression before
 * parseI18nString scans it, and files plain text under the thread's fallback locale.
 * Isolation-level constants can also be rendered as names for log messages.
 */
package org.evdevia.util.sql.helper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.Instant;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.evdevia.util.aop.DAOException;
import org.evdevia.util.aop.ThreadLocalManager;
import org.evdevia.util.aop.i18n.I18nString;

/**
 * Declared abstract with only static members, so it is never instantiated; every method works on
 * the ResultSet or PreparedStatement the caller passes and neither closes nor advances it.
 */
public abstract class JDBCHelper {
	
	/**
	 * Maps the five Connection isolation constants to their names; any other value gets the
	 * unknown prefix with the number appended, e.g. -1, which JDBCTransaction uses for "keep the
	 * current level", gives TRANSACTION_ISOLATION_UNKNOWN-1.
	 */
	public static final String formatIsolationLevel(final int isolationLevel) {
		switch(isolationLevel) {
		case Connection.TRANSACTION_NONE:
			return "TRANSACTION_NONE";
		case Connection.TRANSACTION_READ_UNCOMMITTED:
			return "TRANSACTION_READ_UNCOMMITTED";
		case Connection.TRANSACTION_READ_COMMITTED:
			return "TRANSACTION_READ_COMMITTED";
		case Connection.TRANSACTION_REPEATABLE_READ:
			return "TRANSACTION_REPEATABLE_READ";
		case Connection.TRANSACTION_SERIALIZABLE:
			return "TRANSACTION_SERIALIZABLE";
		default:
			return "TRANSACTION_ISOLATION_UNKNOWN" + isolationLevel;
		}

	}
	
	/**
	 * wasNull must come right after the getter because it reports on the last column read;
	 * getBoolean yields false for SQL NULL, so without the check a NULL would come back as false,
	 * and the numeric getters below follow the same pattern for 0.
	 */
	public static Boolean getBoolean(final ResultSet rs, final int columnIndex) throws SQLException {
		final boolean b = rs.getBoolean(columnIndex);
		return rs.wasNull() ? null : b;
	}
	
	public static Boolean getBoolean(final ResultSet rs, final String columnLabel) throws SQLException {
		final boolean b = rs.getBoolean(columnLabel);
		return rs.wasNull() ? null : b;
	}
	
	public static Byte getByte(final ResultSet rs, final int columnIndex) throws SQLException {
		final byte b = rs.getByte(columnIndex);
		return rs.wasNull() ? null : b;
	}
	
	public static Byte getByte(final ResultSet rs, final String columnLabel) throws SQLException {
		final byte b = rs.getByte(columnLabel);
		return rs.wasNull() ? null : b;
	}
	
	public static Short getShort(final ResultSet rs, final int columnIndex) throws SQLException {
		final short s = rs.getShort(columnIndex);
		return rs.wasNull() ? null : s;
	}
	
	public static Short getShort(final ResultSet rs, final String columnLabel) throws SQLException {
		final short s = rs.getShort(columnLabel);
		return rs.wasNull() ? null : s;
	}

	public static Integer getInt(final ResultSet rs, final int columnIndex) throws SQLException {
		final int i = rs.getInt(columnIndex);
		return rs.wasNull() ? null : i;
	}
	
	public static Integer getInt(final ResultSet rs, final String columnLabel) throws SQLException {
		final int i = rs.getInt(columnLabel);
		return rs.wasNull() ? null : i;
	}

	public static Long getLong(final ResultSet rs, final int columnIndex) throws SQLException {
		final long l = rs.getLong(columnIndex);
		return rs.wasNull() ? null : l;
	}
	
	public static Long getLong(final ResultSet rs, final String columnLabel) throws SQLException {
		final long l = rs.getLong(columnLabel);
		return rs.wasNull() ? null : l;
	}
	
	public static Float getFloat(final ResultSet rs, final int columnIndex) throws SQLException {
		final float f = rs.getFloat(columnIndex);
		return rs.wasNull() ? null : f;
	}
	
	public static Float getFloat(final ResultSet rs, final String columnLabel) throws SQLException {
		final float f = rs.getFloat(columnLabel);
		return rs.wasNull() ? null : f;
	}
	
	public static Double getDouble(final ResultSet rs, final int columnIndex) throws SQLException {
		final double d = rs.getDouble(columnIndex);
		return rs.wasNull() ? null : d;
	}
	
	public static Double getDouble(final ResultSet rs, final String columnLabel) throws SQLException {
		final double d = rs.getDouble(columnLabel);
		return rs.wasNull() ? null : d;
	}
	
	/**
	 * No wasNull check is needed here, since getString itself yields null for SQL NULL.
	 */
	public static String getString(final ResultSet rs, final String columnLabel) throws SQLException {
		return rs.getString(columnLabel);
	}	
	
	public static String getString(final ResultSet rs, final int columnIndex) throws SQLException {
		return rs.getString(columnIndex);
	}	
	
	/**
	 * Scales epoch milliseconds to seconds with a fraction, e.g. a timestamp 1500 ms after the
	 * epoch gives 1.5; a NULL column gives null. No Calendar is passed, so the driver interprets
	 * the stored value in the JVM's default time zone.
	 */
	public static Double getUtcSeconds(final ResultSet resultSet, final int columnIndex) throws SQLException {
		final Timestamp timeStamp = resultSet.getTimestamp(columnIndex);
		return timeStamp == null ? null : 0.001 * timeStamp.getTime();
	}
	
	public static Instant getInstant(final ResultSet resultSet, final int columnIndex, final ZoneId timeZone) throws SQLException { 
		// A non-null zone builds a Calendar that tells the driver which zone the zone-less stored
		// timestamp is in; a null zone falls back to the JVM default.
		final Timestamp timeStamp = resultSet.getTimestamp(columnIndex, timeZone == null ? null : Calendar.getInstance(TimeZone.getTimeZone(timeZone)));
		if (timeStamp == null)
			return null;
		else
			return timeStamp.toInstant();
	}
	
	public static Instant getInstant(final ResultSet resultSet, final int columnIndex) throws SQLException { 
		return getInstant(resultSet, columnIndex, null);
	}
	
	/**
	 * Translation body: any run of non-quote characters or of the two-character sequence
	 * backslash-quote, so escaped quotes stay inside a translation.
	 */
	private static final String I18N_STRING_PATTERN_TRANSLATION = "([^\"]|\\\\\")*";
	/**
	 * One "lang":"text" pair; the key must be one or more lower-case ASCII letters, and whitespace
	 * is allowed around the pair and around the colon.
	 */
	private static final String I18N_STRING_PATTERN_MAPPING = "(\\s*\"[a-z]+\"\\s*:\\s*\"" + I18N_STRING_PATTERN_TRANSLATION
			+ "\"\\s*)";
	/**
	 * Whole value: braces around an optional first pair followed by any number of comma-prefixed
	 * pairs, so {} and {"en":"x","de":"y"} match while plain text or an upper-case key such as
	 * {"EN":"x"} does not.
	 */
	private static final Pattern I18N_STRING_PATTERN = Pattern.compile("\\s*\\{" + I18N_STRING_PATTERN_MAPPING
			+ "?\\s*(\\," + I18N_STRING_PATTERN_MAPPING + "\\s*)*\\}\\s*");

	/**
	 * matches() requires the whole string to fit, not just a prefix; getI18nString checks for null
	 * before calling this.
	 */
	public static boolean isI18nMapString(final String s) {
		return I18N_STRING_PATTERN.matcher(s).matches();
	}
	
	/**
	 * Precondition: the input has already passed isI18nMapString. The scanning below relies on
	 * that and only guards against missing brackets or quotes. For example, {"en":"a\"b"} yields
	 * en -> a"b: setI18nString escapes quotes with a backslash, and this removes it.
	 */
	public static I18nString parseI18nString(final String databaseString) {
		final I18nString retString = new I18nString();
		
		// '{' exists, because databaseString is checked against Regular Expression before
		// call of this method
		final int openBracketPosition = databaseString.indexOf("{");

		// '}' exists, because databaseString is checked against Regular Expression before
		// call of this method
		final int closeBracketPosition = databaseString.lastIndexOf("}");
		
		// Only reachable for input that never went through isI18nMapString; it fails with a
		// message instead of scanning with negative positions.
		if (openBracketPosition == -1 || closeBracketPosition == -1)
			throw new IllegalArgumentException(
					"Could not determine open/close bracket position in string [" + databaseString
							+ "]; why didn't the RegExp check catch this?");
		
		// Iterate on all embedded JSON maps into the database string
		int currPos = openBracketPosition;
		// Each pass reads one pair, starting from currPos, which is first the opening brace and
		// then the comma before the next pair. For {"en":"a","de":"b"} the first pass ends at the
		// quote at index 8, the comma is found at 9, and the second pass reads de.
		while (currPos != -1 && currPos < closeBracketPosition) {
			// '"' exists, because databaseString is checked against Regular Expression before
			// call of this method
			final int languageQuotationMarkOpenPos = databaseString.indexOf("\"",
					currPos);

			// '"' exists, because databaseString is checked against Regular Expression before
			// call of this method
			final int languageQuotationMarkClosePos = databaseString.indexOf(
					"\"", languageQuotationMarkOpenPos + 1);
			
			// Taken for {} or braces holding only whitespace, where there is no key, so an empty
			// I18nString is returned.
			if (languageQuotationMarkOpenPos == -1 || languageQuotationMarkClosePos == -1)
				break;
			
			// ATTENTION: the language keys are lower-case by definition of Regular Expression
			final String language = databaseString
					.substring(languageQuotationMarkOpenPos + 1,
							languageQuotationMarkClosePos);

			
			// ':' exists, because databaseString is checked against Regular Expression before
			// call of this method
			final int colonPos = databaseString.indexOf(":",
					languageQuotationMarkClosePos);
			
			// '"' exists, because databaseString is checked against Regular Expression before
			// call of this method
			final int textQuotationMarkOpenPos = databaseString.indexOf("\"",
					colonPos + 1);
			
			// Now, we need to check all quotation marks which are escaped and skip them
			int currTextPos = textQuotationMarkOpenPos;
			
			int backslashPos, textQuotationMarkEndPos = -1;

			// Skips escaped quotes: find the next quote after currTextPos, and if a backslash
			// precedes it, search again after it. For the value "a\"b" the first quote found
			// follows a backslash, so the search moves on to the quote after b.
			while (true) {
				textQuotationMarkEndPos = databaseString.indexOf("\"", currTextPos + 1);
				backslashPos = textQuotationMarkEndPos - 1;
				// The -1 test comes first so charAt is never called with the index -2 that a
				// missing quote would produce.
				if (textQuotationMarkEndPos == -1 || databaseString.charAt(backslashPos) != '\\')
					break;
				currTextPos = textQuotationMarkEndPos;
			}
			
			// '"' exists, because databaseString is checked against Regular Expression before
			// call of this method
			final String translation = databaseString.substring(
					textQuotationMarkOpenPos + 1,
					textQuotationMarkEndPos).replace("\\\"", "\"");
			
			
			// Duplicate keys such as {"en":"a","en":"b"} satisfy the regular expression, so they
			// are rejected here instead of letting one translation overwrite the other.
			if (retString.containsLanguage(language))
				throw new IllegalArgumentException(
						"Parsed I18nString contains multiple "
								+ "translations for language [" + language + "]; one of the translations is ["
								+ translation + "]; input string is [" + databaseString + "]");
			retString.setTranslation(language, translation);
			
			// ',' exists, because databaseString is checked against Regular Expression before
			// call of this method. Alternatively, -1 is returned, and the while loop is exited
			currPos = databaseString.indexOf(",", textQuotationMarkEndPos);
		}
		
		return retString;
	}
	

	/**
	 * Three outcomes: SQL NULL gives null, text in the map format is parsed, and any other text
	 * becomes a single translation under the fallback locale's language, e.g. plain Hello with an
	 * English fallback gives en -> Hello.
	 */
	public static I18nString getI18nString(final ResultSet resultSet, final int columnIndex) throws SQLException {
		final String databaseString = resultSet.getString(columnIndex);
		
		if (databaseString == null)
			return null;
		else if (isI18nMapString(databaseString))
			return parseI18nString(databaseString);
		else {
			final Locale fallbackLocale = ThreadLocalManager.getFallbackLocale();
			// Plain text can only be read if there is a language to file it under, so a missing
			// fallback locale makes the read fail with DAOException.
			if (fallbackLocale == null)
				throw new DAOException(
						"Cannot read string [" + databaseString + "] as I18nString, since it has not "
								+ "the correct format; additionally the fallback locale is missing.");
			final I18nString retString = new I18nString();
			retString.setTranslation(fallbackLocale.getLanguage(), databaseString);
			return retString;
		}
	}
	
	
	/**
	 * Each setter passes a Types code to setNull so the driver binds a typed NULL matching the
	 * column kind.
	 */
	public static void setBoolean(final PreparedStatement ps, final int parameterIndex, final Boolean b) throws SQLException {
		if (b == null)
			ps.setNull(parameterIndex, Types.BOOLEAN);
		else
			ps.setBoolean(parameterIndex, b.booleanValue());
	}
	
	/**
	 * The Number-typed setters narrow with byteValue, shortValue and so on, so out-of-range values
	 * wrap silently, e.g. setByte with the Integer 300 binds 44.
	 */
	public static void setByte(final PreparedStatement ps, final int parameterIndex, final Number b) throws SQLException {
		if (b == null)
			ps.setNull(parameterIndex, Types.TINYINT);
		else
			ps.setByte(parameterIndex, b.byteValue());
	}
	
	public static void setShort(final PreparedStatement ps, final int parameterIndex, final Number s) throws SQLException {
		if (s == null)
			ps.setNull(parameterIndex, Types.SMALLINT);
		else
			ps.setShort(parameterIndex, s.shortValue());
	}

	public static void setInt(final PreparedStatement ps, final int parameterIndex, final Number i) throws SQLException {
		if (i == null)
			ps.setNull(parameterIndex, Types.INTEGER);
		else
			ps.setInt(parameterIndex, i.intValue());
	}
	
	public static void setLong(final PreparedStatement ps, final int parameterIndex, final Number l) throws SQLException {
		if (l == null)
			ps.setNull(parameterIndex, Types.BIGINT);
		else
			ps.setLong(parameterIndex, l.longValue());
	}
	
	public static void setFloat(final PreparedStatement ps, final int parameterIndex, final Number f) throws SQLException {
		if (f == null)
			ps.setNull(parameterIndex, Types.FLOAT);
		else
			ps.setFloat(parameterIndex, f.floatValue());
	}
	
	public static void setDouble(final PreparedStatement ps, final int parameterIndex, final Number d) throws SQLException {
		if (d == null)
			ps.setNull(parameterIndex, Types.DOUBLE);
		else
			ps.setDouble(parameterIndex, d.doubleValue());
	}
	
	/**
	 * Unlike the other setters there is no setNull branch; a null String goes straight to
	 * setString.
	 */
	public static void setString(final PreparedStatement ps, final int parameterIndex, final String s) throws SQLException {
		ps.setString(parameterIndex, s);
	}
	
	public static void setUtcSeconds(final PreparedStatement statement, final int parameterIndex, final Double utcSeconds) throws SQLException {
		if (utcSeconds == null)
			statement.setNull(parameterIndex, Types.TIMESTAMP);
		else {
			// The cast truncates below millisecond precision toward zero, e.g. 1.0019 seconds
			// becomes 1001 ms.
			final long utcMillis = (long) (utcSeconds * 1000);
			final Timestamp timeStamp = new Timestamp(utcMillis);
			statement.setTimestamp(parameterIndex, timeStamp);
		}
	}
	
	/**
	 * Writing and reading must use the same zone, because the Calendar decides how the instant is
	 * turned into the stored zone-less value; mixing zones shifts the value read back by the zone
	 * difference.
	 */
	public static void setInstant(PreparedStatement statement, int parameterIndex, Instant instant, final ZoneId timeZone) throws SQLException {
		if (instant == null)
			statement.setNull(parameterIndex, Types.TIMESTAMP);
		else
			statement.setTimestamp(parameterIndex, Timestamp.from(instant), timeZone == null ? null : Calendar.getInstance(TimeZone.getTimeZone(timeZone)));
	}
	
	public static void setInstant(PreparedStatement statement, int parameterIndex, Instant instant) throws SQLException {
		setInstant(statement, parameterIndex, instant, null);
	}
	
	/**
	 * Writes the format that parseI18nString reads, with quotes in translations escaped by a
	 * backslash. Languages with a null translation are skipped, and an I18nString with none gives
	 * "{}". Pair order follows the iteration order of getLanguages(). Null is written as SQL NULL.
	 */
	public static void setI18nString(final PreparedStatement statement, final int parameterIndex, final I18nString i18nString) throws SQLException {
		if (i18nString == null) {
			statement.setNull(parameterIndex, Types.VARCHAR);
			return;
		}
		final StringBuilder s = new StringBuilder("{");
		boolean first = true;
		final Set<String> languages = i18nString.getLanguages();
		for(String language: languages) {
			final String translation = i18nString.getTranslation(language);
			if (translation != null) {
				// The comma goes before every pair except the first one actually written, so
				// skipped null translations leave no stray commas.
				if (first == false)
					s.append(",");
				s.append("\"");
				s.append(language);
				s.append("\":\"");
				s.append(translation.replace("\"", "\\\""));
				s.append("\"");
				first = false;
			}
		}
		s.append("}");
		statement.setString(parameterIndex, s.toString());
	}

	/**
	 * Stores the ordinal, so reordering or inserting enum constants changes the meaning of values
	 * already stored.
	 */
	public static <T extends Enum<T>> void setEnum(final PreparedStatement statement, final int pos, final T val)
			throws SQLException {
		if (val == null)
			statement.setNull(pos, Types.INTEGER);
		else
			statement.setInt(pos, val.ordinal());
	}

	/**
	 * The stored integer indexes getEnumConstants() directly, so a value outside 0 to count-1
	 * throws ArrayIndexOutOfBoundsException.
	 */
	public static <T extends Enum<T>> T getEnum(final ResultSet rs, final int pos, final Class<T> clazz)
			throws SQLException {
		final int o = rs.getInt(pos);
		if (rs.wasNull())
			return null;
		else
			return clazz.getEnumConstants()[o];

	}

	/**
	 * Stores name(), so constants may be reordered, but renaming one leaves older rows unreadable:
	 * getEnumAsString uses Enum.valueOf, which throws IllegalArgumentException for an unknown
	 * name.
	 */
	public static <T extends Enum<T>> void setEnumAsString(final PreparedStatement statement, final int pos,
			final T val) throws SQLException {
		if (val == null)
			statement.setNull(pos, Types.VARCHAR);
		else
			statement.setString(pos, val.name());
	}

	public static <T extends Enum<T>> T getEnumAsString(final ResultSet rs, final int pos, final Class<T> clazz)
			throws SQLException {
		final String s = rs.getString(pos);
		if (s == null)
			return null;
		else
			return Enum.valueOf(clazz, s);
	}

}
