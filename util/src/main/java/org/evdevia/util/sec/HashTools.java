/*
 * Static helpers shared by the password hashers: random salt strings drawn from one lazily created
 * SecureRandom, and parsing of the "{NAME}" prefix that tells which hasher produced a stored
 * password.
 */
package org.evdevia.util.sec;

import java.security.SecureRandom;
import java.util.Random;

public class HashTools {
    public final static byte DEFAULT_SALTLENGTH = 4;

    /**
     * Created on the first randomSalt call; it is public, so a caller may set another Random
     * before that.
     */
    public static Random   randomizer;

    public static String randomSalt() {
        return randomSalt(DEFAULT_SALTLENGTH);
    }

    public static synchronized String randomSalt(int length) {
        // Lengths 1 to 256 are accepted; anything else, zero included, throws.
        if (length <= 0 || length > 256)
            throw new RuntimeException("HashTools.randomSalt(" + length + "): Illegal length " + length);

        String saltChars = "1234567890abcdefghijklmnpqrstuvwxABCDEFGHIJKLMNPQRSTUVWX"; // 56
                                                                                        // characters
        if (randomizer == null)
            randomizer = new SecureRandom();

        int i;
        String salt = "";

        // Each character is picked uniformly from the alphabet, so the default four-character salt
        // has 56^4 = 9,834,496 possible values.
        for (i = 0; i < length; i++)
            salt += saltChars.charAt(randomizer.nextInt(saltChars.length()));

        return salt;
    }

    public static SecureRandom getSecureRandom() {
        return new SecureRandom();
    }

    /**
     * Parse an algorithm-name from a given password. Returns null if no algorithm-name was found at the beginning of
     * the given password-string. else returns the algorithm-name.
     * 
     * @param from_hashed_password
     * @return
     */
    public static String parseAlorithmName(String from_hashed_password) {
        if (from_hashed_password == null)
            return null;
        int left_idx = from_hashed_password.indexOf('{');
        // The brace must be the first character: "{SSHA1}x" yields "SSHA1" while "x{SSHA1}" yields
        // null.
        if (left_idx != 0)
            return null;
        // lastIndexOf takes the final brace, so "{A}b}c" yields "A}b"; "{}" is rejected below as
        // an empty name.
        int right_idx = from_hashed_password.lastIndexOf('}');

        if (right_idx < 0)
            return null;
        if (right_idx - left_idx < 2)
            return null;

        return from_hashed_password.substring(left_idx + 1, right_idx);
    }

}
