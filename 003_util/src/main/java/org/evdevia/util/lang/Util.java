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

public class Util {
	
	/**
	 * UTF-8 char set name for more convenient API use.
	 */
	public static final String	CHARSET_UTF8		= "UTF-8";
	/**
	 * ISO8859-1 char set name for more convenient API use.
	 */
	public static final String	CHARSET_ISO88591	= "ISO-8859-1";
	/**
	 * ASCII char set name for more convenient API use.
	 */
	public static final String	CHARSET_ASCII		= "US-ASCII";
	
	public enum OperatingSystem {
		UNKOWN, WINDOWS, UNIX
	}
	
	private Util() {
	}
	
	/**
	 * Cached by getOperatingSystem; UNKOWN means not yet detected.
	 */
	private static OperatingSystem	operating_system	= OperatingSystem.UNKOWN;
	
	/**
	 * Compares a and b. Handles nulls.
	 * 
	 * @param a
	 * @param b
	 * @return
	 */
	public static boolean equalsNullAware(Object a, Object b) {
		if (a == null) {
			return b == null;
		}
		return a.equals(b);
	}
	
	/**
	 * Calculates the CRC-32 checksum of given byte array
	 *
	 * @param data
	 * @return
	 */
	public static int getCRC32(byte[] data) {
		// getValue holds the unsigned 32-bit checksum; the cast keeps its bits, so values above
		// 0x7FFFFFFF come back negative.
		CRC32 crc = new CRC32();
		crc.update(data);
		return (int) crc.getValue();
	}
	
	/**
	 * Pads the given byte array with the given value up to the next multiple
	 * of length. Returns the source array itself if no padding is needed.
	 *
	 * @param src
	 * @param length
	 * @param fillWith
	 * @return
	 */
	public static byte[] fillUp(byte[] src, int length, byte fillWith) {
		// E.g. 5 bytes with length 4 gives rest 1 and a new array of 8. An empty or already
		// aligned array is returned as is, not copied; length 0 throws ArithmeticException.
		int rest = src.length % length;
		if (rest == 0) {
			return src;
		}
		int newLength = src.length + length - rest;
		byte[] newSrc = new byte[newLength];
		System.arraycopy(src, 0, newSrc, 0, src.length);
		for (int i = src.length; i < newLength; i++) {
			newSrc[i] = fillWith;
		}
		return newSrc;
	}
	
	/**
	 * Creates a new byte array with the given length, filed with the given
	 * value.
	 *
	 * @param length
	 * @param fillWith
	 * @return
	 */
	public static byte[] filledByteArray(int length, byte fillWith) {
		byte[] ba = new byte[length];
		for (int i = 0; i < length; i++) {
			ba[i] = fillWith;
		}
		return ba;
	}
	
	/**
	 * Gives a Calendar object representing the current UTC time.
	 *
	 * @return
	 */
	public static Calendar getUTCnow() {
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		return cal;
	}
	
	/**
	 * Gives a Calendar object representing the given time in UTC.
	 *
	 * @param millis
	 * @return
	 */
	public static Calendar getUTCtimestamp(long millis) {
		Calendar cal = GregorianCalendar.getInstance(TimeZone.getTimeZone("UTC"));
		cal.setTimeInMillis(millis);
		return cal;
	}
	
	/**
	 * Gives a UTC calendar instance for midnight of the given date.
	 *
	 * @param year
	 * @param month
	 * @param day
	 * @return
	 */
	public static Calendar getCalendar(int year, int month, int day) {
		// month is 1-based here, unlike Calendar.MONTH.
		Calendar cal = GregorianCalendar.getInstance(TimeZone.getTimeZone("UTC"));
		cal.set(Calendar.YEAR, year);
		cal.set(Calendar.MONTH, month - 1);
		cal.set(Calendar.DAY_OF_MONTH, day);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal;
	}
	
	/**
	 * Bitwise logical "exclusive-or" for byte arrays.
	 * 
	 * @param a non-null, same length as b.
	 * @param b non-null, same length as a.
	 * @return non-null byte array
	 * @throws IllegalArgumentException if the arrays are not of equal length.
	 */
	public static byte[] xor(byte[] a, byte[] b) throws IllegalArgumentException {
		
		if ((a == null) || (b == null)) {
			throw new NullPointerException("arrays must not be null.");
		}
		
		if (a.length != b.length) {
			throw new IllegalArgumentException("arrays must be of the same length. (" + a.length + " != " + b.length + ")");
		}
		
		int len = a.length; // both have the same length, avoid "recalculation" for each index
		byte[] buffer = new byte[a.length];
		
		for (int i = 0; i < len; i++) {
			int v1 = a[i] & 255;
			int v2 = b[i] & 255;
			int xor = v1 ^ v2;
			
			buffer[i] = (byte) (xor & 255);
		}
		
		return buffer;
	}
	
	/**
	 * Bitwise logical invert for byte arrays (based on xor operation)
	 * 
	 * @param a non-null byte array.
	 */
	public static byte[] invert(byte[] a) throws IllegalArgumentException {
		
		if (a == null) {
			throw new NullPointerException("Array must not be null.");
		}
		
		// XOR with all-0xFF bytes flips every bit.
		return xor(a, filledByteArray(a.length, u8ToByte(255)));
	}
	
	/****************************************************************************
	 * 
	 * cryptografic functions
	 * 
	 ***************************************************************************/
	
	/**
	 * Generates cryptografically secure random bytes.
	 * 
	 * @param len number of bytes
	 * @return random byte array.
	 */
	public static byte[] getRandom(int len) {
		
		byte[] random = new byte[len];
		
		try {
			SecureRandom srnd = SecureRandom.getInstance("SHA1PRNG");
			
			srnd.nextBytes(random);
		} catch (Exception ex) {
			ex.printStackTrace();
			// fall back to the default secure generator instead of returning zeros
			new SecureRandom().nextBytes(random);
		}
		
		return random;
	}
	
	/**
	 * Generates SHA1 hash for given byte array.
	 * 
	 * @param in ByteArray
	 * @return ByteArray
	 * @throws Exception
	 */
	public static byte[] getSHA1hash(byte[] in) throws Exception {
		byte[] result = null;
		MessageDigest md = MessageDigest.getInstance("SHA1");
		md.update(in);
		result = md.digest();
		return result;
	}
	
	/**
	 * Generates SHA1 hash value for String.
	 * 
	 * @param in
	 * @return
	 * @throws Exception
	 */
	public static String getSHA1hash(String in) throws Exception {
		MessageDigest md = MessageDigest.getInstance("SHA1");
		// getBytes uses the platform default charset, so non-ASCII input can hash differently on
		// different JVMs.
		md.update(in.getBytes());
		String result = asHex(md.digest(), "");
		return result;
	}
	
	/**
	 * compares two byte arrays for equality. Throws the runtime exception
	 * {@link NullPointerException} if one of the arrays is null.
	 * 
	 * @param a
	 * @param b
	 * @return
	 */
	@Deprecated
	public static boolean equals(byte[] a, byte[] b) throws NullPointerException {
		
		// Unlike Arrays.equals, a null argument throws instead of being compared.
		if ((a == null) || (b == null)) {
			throw new NullPointerException("arrays must not be null.");
		}
		
		return Arrays.equals(a, b);
	}
	
	public static byte[] concat(byte[] a, byte[] b) {
		byte[] result = new byte[a.length + b.length];
		System.arraycopy(a, 0, result, 0, a.length);
		System.arraycopy(b, 0, result, a.length, b.length);
		return result;
	}
	
	@Deprecated
	public static byte[] subArray(byte[] raw, int start, int len) {
		byte[] result = new byte[len];
		System.arraycopy(raw, start, result, 0, len);
		return result;
	}
	
	public static String asHex(byte[] buf) {
		return asHex(buf, " ");
	}
	
	public static String asHex(byte[] buf, String separator) {
		
		if (buf == null) {
			return "null";
		}
		
		StringBuffer strbuf = new StringBuffer(buf.length * 2);
		int i;
		
		for (i = 0; i < buf.length; i++) {
			// Single hex digits get a leading zero, e.g. 0x0a prints as "0a"; the separator goes
			// only between bytes, and null means none.
			if (((int) buf[i] & 0xff) < 0x10) {
				strbuf.append("0");
			}
			strbuf.append(Long.toString((int) buf[i] & 0xff, 16));
			
			if ((i < buf.length - 1) && (separator != null)) {
				strbuf.append(separator);
			}
		}
		
		return strbuf.toString();
	}
	
	public static byte[] decodeHexstring(String in) {
		// All spaces and the first "0x" are removed, and a trailing odd digit is dropped by the
		// division, e.g. "0x0a ff" gives {0x0a, (byte) 0xff}. Non-hex digits throw
		// NumberFormatException.
		String s = in.replaceAll(" ", "");
		s = s.replaceFirst("0x", "");
		byte[] ba = new byte[s.length() / 2];
		for (int i = 0; i < ba.length; i++) {
			String sub = s.substring(i * 2, i * 2 + 2);
			ba[i] = u8ToByte(Short.parseShort(sub, 16));
		}
		return ba;
	}
	
	public static int byteToU8(byte b) {
		return (b & 0xff);
	}
	
	public static byte u8ToByte(int s) {
		// Keeps the low 8 bits, e.g. 255 gives -1.
		return (byte) s;
	}
	
	public static byte[] createZeroTerminatedString(String s) {
		return createZeroTerminatedString(s, CHARSET_ASCII);
	}
	
	public static byte[] createZeroTerminatedString(String s, String encoding) {
		// A null string yields just the zero terminator, as does an unsupported encoding.
		ByteArrayOutputStream baos = new ByteArrayOutputStream(s == null ? 0 : s.length() + 1);
		try {
			if (s != null) {
				baos.write(s.getBytes(encoding));
			}
		} catch (UnsupportedEncodingException e) {
			// ignored
		} catch (IOException e) {
			// ignored
		}
		baos.write(0);
		return baos.toByteArray();
	}
	
	public static String parseZeroTerminatedString(byte[] in) {
		return parseZeroTerminatedString(in, CHARSET_ASCII);
	}
	
	public static String parseZeroTerminatedString(byte[] in, String encoding) {
		String s = null;
		try {
			// Null or arrays of at most one byte yield null, so a lone terminator does not give an
			// empty string. Without a zero byte the whole array is decoded.
			if ((in != null) && (in.length > 1)) {
				int zi = 0;
				while ((zi < in.length) && (in[zi] != (byte) 0)) {
					zi++;
				}
				s = new String(in, 0, zi, encoding);
			}
		} catch (UnsupportedEncodingException e) {
			// ignored
		}
		return s;
	}
	
	public static OperatingSystem getOperatingSystem() {
		// Any os.name not containing "window" counts as UNIX. Concurrent first calls compute the
		// same value.
		if (operating_system == OperatingSystem.UNKOWN) {
			String osName = System.getProperty("os.name");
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
	 * Converts an integer to a two byte BCD representation (BigEndian).
	 *
	 * @param pin
	 * @return
	 */
	public static byte[] asBCD16(int pin) {
		byte[] ba = new byte[2];
		int bcd = 0;
		// Only the four lowest decimal digits are kept, one per nibble, e.g. 1234 gives {0x12,
		// 0x34} and 12345 gives the same as 2345.
		bcd |= pin % 10;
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
	 * Decodes a big-endian BCD byte array to an integer.
	 *
	 * @param ba
	 * @return
	 */
	public static int decodeBCD(byte[] ba) {
		// Each byte holds two decimal digits, high nibble first, e.g. {0x12, 0x34} gives 12 * 100
		// + 34 = 1234.
		int ret = 0;
		for (int i = 0; i < ba.length; i++) {
			ret *= 100;
			ret += ((ba[i] & 0xf0) >> 4) * 10 + (ba[i] & 0x0f);
		}
		return ret;
	}
	
}
