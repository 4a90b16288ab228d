package org.evdevia.util.lang;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.zip.CRC32;

import org.evdevia.util.sec.HashTools;

public class Util {
	public static final String CHARSET_ASCII = "US-ASCII";
	public static final String CHARSET_ISO88591 = "ISO-8859-1";
	public static final String CHARSET_UTF8 = "UTF-8";

	public enum OperatingSystem {
		UNKOWN, WINDOWS, UNIX
	}

	/**
	 * Filled in lazily by getOperatingSystem. Concurrent first calls compute the same value, so
	 * the race only repeats the lookup.
	 */
	private static OperatingSystem operating_system = OperatingSystem.UNKOWN;

	private Util() {
		// private
	}

	/**
	 * Returns true if a and b are equal or both null. Is false if either of the object a or b is null<br>
	 * and the other not or if the object do not have the same value (that is determined by {@code a.equals(b)}).
	 * 
	 * @param a The first object (may be {@code null})
	 * @param b The second object (may be {@code null})
	 * @return Returns true if a and b are equal or both null.
	 */
	public static boolean equalsNullAware(final Object a, final Object b) {
		if (a == null) {
			return b == null;
		}
		return a.equals(b);
	}

	/**
	 * compares a and b null aware by comparing the not-{@code null} object to the other with lesser semantic.<br>
	 * That is {@code null < non null}
	 * 
	 * @param a the first comparable (may be null)
	 * @param b the second comparable (may be null)
	 * @return {@code 0} if both objects are {@code null} or equal, a negative value if {@code a} is less than
	 *         {@code b} or a positive value if {@code a} is greater than {@code b}.
	 */
	public static int compareNullAware(final Comparable a, final Comparable b) {
		// Raw Comparable: arguments of unrelated types fail inside compareTo with
		// ClassCastException.
		if (a == null)
			return b == null ? 0 : -1;
		if (b == null)
			return 1;
		return a.compareTo(b);
	}

	/**
	 * Builds the CRC32 of a given byte array
	 * 
	 * @param data the data for which to calculate the CRC32
	 * @return the CRC32 as an int
	 */
	public static int getCRC32(byte[] data) {
		final CRC32 crc = new CRC32();
		crc.update(data);
		// getValue holds an unsigned 32-bit value in a long. The cast keeps the low 32 bits, so
		// results of 2^31 and above come out negative.
		return (int) crc.getValue();
	}

	/**
	 * this method takes a byte array and enlarges this array so that its length is devisable by the
	 * given length. The padded bytes have the value of fillWith. If the original Arrray was already
	 * devisable by the given length, the the original array is returned.<br>
	 * <em>TODO</em><br>
	 * no optimum implementation<br>
	 * 
	 * it works, but is not the best solution. Perhaps such a thing already exists in a library.
	 * 
	 * 
	 * @param src the original byte array
	 * @param length the length by which src's length has to be devisable
	 * @param fillWith the filling value
	 * @return the extended destination array or just the src-array if no filling was necessary
	 */
	public static byte[] fillUp(byte[] src, int length, byte fillWith) {
		// E.g. length 8 and 13 bytes: rest 5, new length 16, three fill bytes. When no padding is
		// needed the same array instance is returned, not a copy. A length of 0 throws
		// ArithmeticException.
		int rest = src.length % length;
		if (rest == 0)
			return src;
		int newLength = src.length + length - rest;
		byte[] newSrc = new byte[newLength];
		System.arraycopy(src, 0, newSrc, 0, src.length);
		for (int i = src.length; i < newLength; i++) {
			newSrc[i] = fillWith;
		}
		return newSrc;
	}

	public static byte[] filledByteArray(int length, byte fillWith) {
		byte[] ba = new byte[length];
		for (int i = 0; i < length; i++) {
			ba[i] = fillWith;
		}
		return ba;
	}

	public static Calendar getUTCnow() {
		return Calendar.getInstance(TimeZone.getTimeZone("UTC"));
	}

	public static Calendar getUTCtimestamp(long millis) {
		Calendar cal = GregorianCalendar.getInstance(TimeZone.getTimeZone("UTC"));
		cal.setTimeInMillis(millis);
		return cal;
	}

	/**
	 * Creates a Gregorian Calendar for date of a certain year (i.e. 2014) month (from {@code 1} to
	 * {@code 12}) and day in UTC time. The hour, minute, second and milliseconds are internally set
	 * to {@code 0}.
	 * 
	 * @param year year of the date.
	 * @param month month of the date (from {@code 1} to {@code 12})
	 * @param day day of the date.
	 * @return a new calendar with a the date as described.
	 */
	public static Calendar getCalendar(int year, int month, int day) {
		Calendar cal = GregorianCalendar.getInstance(TimeZone.getTimeZone("UTC"));
		cal.set(Calendar.YEAR, year);
		// Calendar months start at 0. The remaining fields are cleared because the instance starts
		// at the current time. The calendar is lenient, so 2015-02-30 becomes March 2.
		cal.set(Calendar.MONTH, month - 1);
		cal.set(Calendar.DATE, day);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal;
	}

	/**
	 * performs a XOR operation on two equal-size byte arrays<br>
	 * the arrays must not be <code>null</code><br>
	 * 
	 * @param a the first array
	 * @param b the second array
	 * @return the XOR-result
	 * @see #invert(byte[])
	 */
	public static byte[] xor(byte[] a, byte[] b) {
		if (a == null || b == null) {
			throw new NullPointerException("arrays must not be null.");
		}
		if (a.length != b.length) {
			throw new IllegalArgumentException("arrays must be of the same length. (" + a.length + " != " + b.length
					+ ")");
		}
		int len = a.length;
		byte[] buffer = new byte[a.length];
		for (int i = 0; i < len; i++) {

			// Masking before the XOR keeps sign extension out of the int arithmetic; e.g. 0x0f ^
			// 0xff = 0xf0.
			int v1 = a[i] & 0xff;
			int v2 = b[i] & 0xff;

			int xor = v1 ^ v2;
			buffer[i] = (byte) (xor & 0xff);
		}
		return buffer;
	}

	/**
	 * inverts a byte array using a binary operation.
	 * 
	 * @param a the array to be inverted.
	 * @return the inverted array
	 * @see #xor(byte[], byte[])
	 * @see #equals(byte[], byte[])
	 * @exception NullPointerException is thrown if any array is <code>null</code>
	 */
	public static byte[] invert(byte[] a) {
		if (a == null) {
			throw new NullPointerException("Array must not be null.");
		}

		// XOR with all-ones flips every bit, e.g. 0x0f becomes 0xf0.
		return xor(a, filledByteArray(a.length, Util.u8ToByte(0xff)));
	}

	/**
	 * creates a byte-array filled with random data from a {@link SecureRandom}.
	 * 
	 * @param len the length of the Array
	 * @return the filled array
	 * @see HashTools#getSecureRandom()
	 */
	public static byte[] getRandom(int len) {
		byte[] random = new byte[len];
		try {
			SecureRandom srnd = HashTools.getSecureRandom();
			srnd.nextBytes(random);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return random;
	}

	/**
	 * returns a byte-array with a sha1-hash.
	 * 
	 * @param input the data to be hashed
	 * @return the sha1 hash
	 * @throws Exception in case of any error while building the hash.<br>
	 *             Please inform the author if one comes across any exception here. There should
	 *             actually not happen any, though.
	 */
	public static byte[] getSHA1hash(byte[] input) throws Exception {
		MessageDigest md = MessageDigest.getInstance("SHA1");
		md.update(input);
		return md.digest();
	}

	/**
	 * returns the hex-representation of the sha1-hash of a given string
	 * 
	 * @param str the data to be hashed
	 * @return the sha1 hash
	 * @throws Exception in case of any error while building the hash.<br>
	 *             Please inform the author if one comes across any exception here. There should
	 *             actually not happen any, though.
	 */
	@Deprecated
	public static String getSHA1hash(String str) throws Exception {
		MessageDigest md = MessageDigest.getInstance("SHA1");
		// getBytes() uses the platform default charset, so the hash of non-ASCII text depends on
		// the platform.
		md.update(str.getBytes());
		return Util.asHex(md.digest(), "");
	}

	/**
	 * checks for equality of two byte-arrays
	 * 
	 * @param a the first array
	 * @param b the second array
	 * @return true if both arrays are exactly the same, false otherwise
	 * @throws NullPointerException in case that one argument is null
	 * @deprecated
	 */
	@Deprecated
	public static boolean equals(byte[] a, byte[] b) throws NullPointerException {
		// Unlike Arrays.equals, null arguments are rejected here instead of being compared.
		if (a == null || b == null) {
			throw new NullPointerException("arrays must not be null.");
		}
		return Arrays.equals(a, b);
	}

	/**
	 * concats two byte-arrays
	 * 
	 * @param a the array at the beginning
	 * @param b the array to be appended
	 * @return the concatinated result
	 */
	public static byte[] concat(byte[] a, byte[] b) {
		byte[] result = new byte[a.length + b.length];
		System.arraycopy(a, 0, result, 0, a.length);
		System.arraycopy(b, 0, result, a.length, b.length);
		return result;
	}

	/**
	 * retrieves a sub-array out of an array (possibly multidim)
	 * 
	 * @param src the array from which some bytes are to be taken
	 * @param offset the offset of the first byte on the destination array
	 * @param length the length of the destination array
	 * @return the subarray but no multidim array
	 */
	@Deprecated
	public static byte[] subArray(byte[] src, int offset, int length) {
		byte[] result = new byte[length];
		System.arraycopy(src, offset, result, 0, length);
		return result;
	}

	/**
	 * returns a byte-array as a hex-string with spaces between
	 * 
	 * @param buf the byte array to be converted to a string
	 * @return the hex-representation
	 */
	public static String asHex(byte[] buf) {
		return asHex(buf, " ");
	}

	/**
	 * turns a byte-array to a String
	 * 
	 * @param buf the byte array to be converted to a string
	 * @param sep the separator to be printed between two bytes
	 * @return the hex-representation
	 */
	public static String asHex(byte[] buf, String sep) {
		if (buf == null) {
			return "null";
		}
		StringBuffer strbuf = new StringBuffer(buf.length * 2);
		for (int i = 0; i < buf.length; i++) {

			// Pads values below 0x10 so every byte takes two hex digits; {0x0a, 0xff} with " "
			// gives "0a ff". The separator goes only between bytes, and a null separator adds
			// none.
			if ((buf[i] & 0xff) < 0x10) {
				strbuf.append("0");
			}

			strbuf.append(Long.toString(buf[i] & 0xff, 16));

			if (i < (buf.length - 1) && sep != null) {
				strbuf.append(sep);
			}
		}
		return strbuf.toString();
	}

	/**
	 * decodes a hex-string (spaces and a leading "0x" are removed) to a byte-array
	 *
	 * @param s the hex-string
	 * @return the decoded bytes
	 */
	public static byte[] decodeHexstring(String s) {
		// Removes every space, then only the first "0x" wherever it occurs. An odd trailing digit
		// is dropped, so "abc" gives one byte 0xab. Parsing as short lets "ff" (255) through
		// before it is narrowed to a byte. Non-hex digits throw NumberFormatException.
		String s2 = s.replaceAll(" ", "");
		s2 = s2.replaceFirst("0x", "");
		int bal = s2.length() / 2;
		byte[] ba = new byte[bal];
		for (int i = 0; i < bal; i++) {
			String sub = s2.substring(i * 2, i * 2 + 2);
			ba[i] = Util.u8ToByte(Short.parseShort(sub, 16));
		}
		return ba;
	}

	/**
	 * Converts a signed byte in the range from -128 to +127 to a unsigned value in the range from 0
	 * to 255
	 * 
	 * @param b the input signed value
	 * @return an int in the range [0 - 255]
	 */
	public static int byteToU8(byte b) {
		return b & 0xff;
	}

	/**
	 * this method basically performs an implicit narrowing cast to byte from an int. It is regarded
	 * as a normal int and bits 8-31 of the int are not interpreted.
	 * 
	 * @param u an int
	 * @return the byte value containing bits 0-7 of u
	 */
	public static byte u8ToByte(int u) {
		return (byte) u;
	}

	public static byte[] createZeroTerminatedString(String s) {
		return createZeroTerminatedString(s, CHARSET_ASCII);
	}

	public static byte[] createZeroTerminatedString(String s, String charset) {
		// A null string yields just the terminator {0}. An unsupported charset also yields just
		// the terminator.
		ByteArrayOutputStream baos = new ByteArrayOutputStream((s == null) ? 0 : s.length() + 1);
		try {
			if (s != null) {
				baos.write(s.getBytes(charset));
			}
		} catch (UnsupportedEncodingException e) {
			// ignore
		} catch (IOException e) {
			// ignore
		}
		baos.write(0); // zero-Terminator
		return baos.toByteArray();
	}

	public static String parseZeroTerminatedString(byte[] ba) {
		return parseZeroTerminatedString(ba, CHARSET_ASCII);
	}

	public static String parseZeroTerminatedString(byte[] ba, String charset) {
		String s = null;
		try {
			// Arrays shorter than 2 bytes give null, so {0} (an empty or null string from
			// createZeroTerminatedString) parses to null, not "". Without a zero byte, the whole
			// array is decoded.
			if (ba != null && ba.length > 1) {
				int zi = 0;
				while (zi < ba.length && ba[zi] != 0) {
					zi++;
				}

				s = new String(ba, 0, zi, charset);
			}
		} catch (UnsupportedEncodingException e) {
		}
		return s;
	}

	public static OperatingSystem getOperatingSystem() {
		if (operating_system == OperatingSystem.UNKOWN) {
			String osName = System.getProperty("os.name");
			// Any os.name containing "window", in any case, counts as Windows; every other system
			// is reported as UNIX.
			if (osName.toLowerCase().contains("window")) {
				operating_system = OperatingSystem.WINDOWS;
			} else {
				operating_system = OperatingSystem.UNIX;
			}
		}
		return operating_system;
	}

	public static boolean inWindows() {
		return getOperatingSystem() == OperatingSystem.WINDOWS;
	}

	/**
	 * converts a four digit pin to BCD (4 Bits per digit) for NUI Transfer<br>
	 * if the number consists of more that four digits only the last four are taken into calculation.
	 * 
	 * @param pin the unsigned number of a four digit pin
	 * @return the byte[] as on the auth-switch to compare<br>
	 *         the result-array always is 2 byte large<br>
	 *         000x => 00 0x<br>
	 *         00xx => 00 xx<br>
	 *         0xxx => 0x xx<br>
	 *         xxxx => xx xx
	 */
	public static byte[] asBCD16(int pin) {
		// Only the four lowest decimal digits are kept, one per nibble, most significant first;
		// e.g. 1234 gives {0x12, 0x34} and 12345 gives {0x23, 0x45}.
		byte[] ba = new byte[2];
		int bcd = 0;
		bcd |= (pin % 10);
		pin /= 10;
		bcd |= (pin % 10) << 4;
		pin /= 10;
		bcd |= (pin % 10) << 8;
		pin /= 10;
		bcd |= (pin % 10) << 12;
		ba[0] = (byte) ((bcd & 0xff00) >> 8);
		ba[1] = (byte) (bcd & 0xff);
		return ba;
	}

	/**
	 * decodes a BCD containing nibble-array to a Number
	 * 
	 * @param ba the byte-array
	 * @return the Number represented by the array
	 */
	public static int decodeBCD(byte[] ba) {
		int ret = 0;
		for (int i = 0; i < ba.length; i++) {
			ret *= 100;
			// Each byte adds two decimal digits, high nibble first; e.g. {0x12, 0x34} gives 1234.
			// Nibbles above 9 are not rejected. More than four bytes can exceed the int range.
			ret += (((ba[i] & 0xf0) >> 4) * 10) + (ba[i] & 0xf);
		}
		return ret;
	}

	/**
	 * Indexed by bit length 0..64. Each entry is the digit count, or one less, for numbers of that
	 * bit length. E.g. 999 and 1000 both have 10 bits, guess 3; the check below gives 3 for 999
	 * and 4 for 1000.
	 */
	private static final int[] DECIMAL_DIGITS_GUESS = { 0, 0, 0, 0, 1, 1, 1, 2, 2, 2, 3, 3, 3, 3, 4, 4, 4, 5, 5, 5, 6,
			6, 6, 6, 7, 7, 7, 8, 8, 8, 9, 9, 9, 9, 10, 10, 10, 11, 11, 11, 12, 12, 12, 12, 13, 13, 13, 14, 14, 14, 15,
			15, 15, 15, 16, 16, 16, 17, 17, 17, 18, 18, 18, 18, 19 };

	/**
	 * Entry 0 is 0 rather than 1, so that v = 0 passes the check below and gets length 1.
	 */
	private static final int[] TEN_TO_THE_INTS = new int[] { 0, 10, 100, 1000, 10000, 100000, 1000000, 10000000,
			100000000, 1000000000 };

	private static final long[] TEN_TO_THE_LONGS = new long[] { 0L, 10L, 100L, 1000L, 10000L, 100000L, 1000000L,
			10000000L, 100000000L, 1000000000L, 10000000000L, 100000000000L, 1000000000000L, 10000000000000L,
			100000000000000L, 1000000000000000L, 10000000000000000L, 100000000000000000L, 1000000000000000000L };

	/**
	 * Computes the decimal length of v, without a sign for a negative v.
	 *
	 * @param v
	 * @return
	 */
	public static int decimalLength(long v) {
		if (v < 0)
			return v == Long.MIN_VALUE ? 19 : decimalLength(-v);
		// base 2 of v is the position of most significant bit
		final int highBit = (64 - Long.numberOfLeadingZeros(v));
		// This is either the index needed for 'v < TEN_TO_THE_LONGS[i]' or that + one.
		final int guess = DECIMAL_DIGITS_GUESS[highBit];
		return (v >= TEN_TO_THE_LONGS[guess]) ? (guess + 1) : guess;
	}

	/**
	 * Computes the decimal length of v, without a sign for a negative v.
	 *
	 * @param v
	 * @return
	 */
	public static int decimalLength(int v) {
		if (v < 0)
			return v == Integer.MIN_VALUE ? 10 : decimalLength(-v);
		// base 2 of v is the position of most significant bit
		final int highBit = (32 - Integer.numberOfLeadingZeros(v));
		// This is either the index needed for 'v < TEN_TO_THE_INTS[i]' or that + one.
		final int guess = DECIMAL_DIGITS_GUESS[highBit];
		return (v >= TEN_TO_THE_INTS[guess]) ? (guess + 1) : guess;
	}
}
