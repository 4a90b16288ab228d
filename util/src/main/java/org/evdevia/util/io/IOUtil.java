package org.evdevia.util.io;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IOUtil {
	private IOUtil() {
		// empty
	}

	/**
	 * Turns the -1 end-of-stream value into an EOFException, so callers only ever get real data
	 * bytes.
	 */
	public static byte readByte(InputStream is) throws IOException {
		final int b = is.read();
		if (b == -1)
			throw new EOFException("got an EOF");
		return (byte) (b & 0xff);
	}

	/**
	 * Reads up to and including the zero terminator, or stops after maxLength bytes when no zero
	 * arrives; e.g. "ab\0" with maxLength 10 gives 3 bytes, "abcd" with maxLength 3 gives "abc".
	 * maxLength must be at least 1. EOF before either limit throws and drops the bytes read so
	 * far.
	 */
	public static byte[] readZeroTerminatedString(InputStream is, int maxLength) throws IOException {
		int i = -1;
		byte val;
		byte[] temp = new byte[maxLength];
		do {
			++i;
			val = IOUtil.readByte(is);
			temp[i] = val;
		} while (val != 0 && (i < maxLength - 1));
		byte[] result = new byte[i + 1];
		System.arraycopy(temp, 0, result, 0, result.length);
		return result;
	}

	/**
	 * Reads a complete binary file into a byte array.
	 * 
	 * @param baFile
	 * @return
	 * @throws IOException
	 */
	public static byte[] readByteArrayFromFile(File baFile) throws IOException {
		final FileInputStream fis = new FileInputStream(baFile);
		try {
			final long ll = baFile.length();
			// Array lengths are ints, so files above Integer.MAX_VALUE bytes are refused; the
			// stream opened above is still closed by the finally block.
			if (ll > Integer.MAX_VALUE)
				throw new IndexOutOfBoundsException("File [" + baFile + "] is too large for a byte array.");
			final int len = (int) ll;
			final byte[] ba = new byte[len];
			fis.readNBytes(ba, 0, len);
			return ba;
		} finally {
			fis.close();
		}
	}

	public static void writeToFile(String baFileName, byte[] ba) throws IOException {
		writeToFile(new File(baFileName), ba);
	}

	public static void writeToFile(File baFile, byte[] ba) throws IOException {
		try (final FileOutputStream fos = new FileOutputStream(baFile)) {
			fos.write(ba);
		}
	}

	/**
	 * Reads a complete binary file into a byte array.
	 * 
	 * @param baFileName
	 * @return
	 * @throws IOException
	 */
	public static byte[] readByteArrayFromFile(String baFileName) throws IOException {
		return readByteArrayFromFile(new File(baFileName));
	}

	/**
	 * Ends when read returns 0 or -1. Flushes os but closes neither stream; the caller owns both.
	 */
	public static void copyStreams(InputStream is, OutputStream os) throws IOException {
		byte[] buf = new byte[4096];
		int n;
		while ((n = is.read(buf)) > 0) {
			os.write(buf, 0, n);
		}
		os.flush();
	}

	/**
	 * retrieves the file-extension of a file by returning everything that comes after the last
	 * dot.
	 * 
	 * @param fileName the file's name
	 * @return the extension without the dot, or null if there is no dot in the fileName.
	 */
	public static String getFileExtension(String fileName) {
		// The last dot counts, so "a.tar.gz" gives "gz", ".profile" gives "profile" and "a." gives
		// "".
		int pos = fileName.lastIndexOf('.');
		if (pos < 0)
			return null;
		return fileName.substring(pos + 1);
	}

	/**
	 * retrieves the filename of a file without the extension
	 * 
	 * @param fileName the file's name
	 * @return the filename without the extension
	 */
	public static String getFileBaseName(String fileName) {
		// Splits at the same last dot as getFileExtension: "a.tar.gz" gives "a.tar" and ".profile"
		// gives "".
		int pos = fileName.lastIndexOf('.');
		if (pos < 0)
			return fileName;
		return fileName.substring(0, pos);
	}
}
