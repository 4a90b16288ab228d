/*
 * Converts dotted-quad IPv4 strings to and from a 32-bit value held in a long, and checks a
 * string's dotted-quad syntax and octet ranges. The conversions do no validation of their own.
 */
package org.evdevia.util.net;

public class NetUtil {

	private NetUtil() {
		super();
	}
	
	public static long ipString2Long(String ip) {
		String[] octets = ip.split("\\.");
		long nr = (Long.valueOf(octets[0]) << 24) 
			| (Long.valueOf(octets[1]) << 16) 
			| (Long.valueOf(octets[2]) << 8) 
			| Long.valueOf(octets[3]);
		return nr;
	}
	
	public static String ipLong2String(long nr) {
		// Expects nr between 0 and 2^32-1; the int mask 0xFF000000 sign-extends when cast, so bits
		// above 31 reach the first octet.
		String ip = String.valueOf((nr & (long) 0xFF000000) >> 24) + "." 
			+ String.valueOf((nr & (long) 0x00FF0000) >> 16) + "." 
			+ String.valueOf((nr & (long) 0x0000FF00) >> 8) + "." 
			+ String.valueOf(nr & (long) 0x000000FF);

		return ip;
	}

	public static boolean isValidIPv4(final String ip) {
		if (!ip.matches("[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}")) {
			return false;
		}

		String[] octets = ip.split("\\.");
		int i0 = Integer.valueOf(octets[0]);
		int i1 = Integer.valueOf(octets[1]);
		int i2 = Integer.valueOf(octets[2]);
		int i3 = Integer.valueOf(octets[3]);
		
		if (i0 < 0 || i0 > 255) {
			return false;
		}
		if (i1 < 0 || i1 > 255) {
			return false;
		}
		if (i2 < 0 || i2 > 255) {
			return false;
		}
		if (i3 < 0 || i3 > 255) {
			return false;
		}

		return true;
	}	
}
