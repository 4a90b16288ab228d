package org.evdevia.util.io;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IOUtil {
    
    private IOUtil() {}
    /**
     * Reads a byte from the given Inputstream
     * 
     * @param is
     * @return byte
     * @throws IOException
     */
    public static byte readByte(InputStream is) throws IOException {
        // End of stream becomes EOFException, so a returned 0xFF byte (-1) is never confused with
        // it.
        int b = is.read();
        if (b == -1) {
            throw new EOFException("got an EOF");
        }
        return (byte) (b & 255);
    }
    
    /**
     * Reads a String from the given Inputstream until the zero terminator, or
     * the given maximum length (whichever occurs first). <b>The zero terminator
     * is included in the result!</b> <b>Only to be used with single-byte
     * character sets</b> (e.g. ASCII)
     * 
     * @param is
     * @param maxLength
     * @return the bytes read
     * @throws IOException
     */
    public static byte[] readZeroTerminatedString(InputStream is, int maxLength) throws IOException {
        // Stops after the zero byte or after maxLength bytes, e.g. "ab\0" with maxLength 10 gives
        // 3 bytes, while "abc" with maxLength 2 gives "ab" with no terminator.
        byte val;
        int i = -1;
        byte[] temp = new byte[maxLength];
        
        do {
            i++;
            val = readByte(is);
            temp[i] = val;
        } while ((val != 0) && (i < maxLength - 1));
        
        byte[] result = new byte[i + 1];
        System.arraycopy(temp, 0, result, 0, result.length);
        
        return result;
    }
    
    public static byte[] readByteArrayFromFile(File baFile) throws IOException {
        FileInputStream fis = new FileInputStream(baFile);
        try {
            int len = (new Long(baFile.length())).intValue();
            byte[] ba = new byte[len];
            fis.readNBytes(ba, 0, len);
            return ba;
        } finally {
            fis.close();
        }
    }
    
    public static void writeToFile(String baFileName, byte[] ba) throws IOException {
        writeToFile(new File(baFileName), ba);
    }
    
    /**
     * An existing file is overwritten.
     */
    public static void writeToFile(File baFile, byte[] ba) throws IOException {
        try (FileOutputStream fos = new FileOutputStream(baFile)) {
            fos.write(ba);
        }
    }
    
    public static byte[] readByteArrayFromFile(String baFileName) throws IOException {
        return readByteArrayFromFile(new File(baFileName));
    }
    
    /**
     * Copies until read returns 0 or -1; flushes os but closes neither stream.
     */
    public static void copyStreams(InputStream is, OutputStream os) throws IOException {
        byte[] buf = new byte[4096];
        int n;
        while ((n = is.read(buf)) > 0)
            os.write(buf, 0, n);
        os.flush();
    }
    
    /**
     * Uses the last dot: "a.tar.gz" gives "gz", "name." gives an empty string, and no dot gives
     * null.
     */
    public static String getFileExtension(String fileName) {
        int pos = fileName.lastIndexOf('.');
        if (pos < 0) {
            return null;
        } else {
            return fileName.substring(pos + 1);
        }
    }
    
    /**
     * Strips only the part after the last dot, e.g. "a.tar.gz" gives "a.tar".
     */
    public static String getFileBaseName(String fileName) {
        int pos = fileName.lastIndexOf('.');
        if (pos < 0) {
            return fileName;
        } else {
            return fileName.substring(0, pos);
        }
    }
    
}
