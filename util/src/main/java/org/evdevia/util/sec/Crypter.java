package org.evdevia.util.sec;

import org.apache.commons.codec.digest.UnixCrypt;

/**
 * Traditional Unix crypt(3), handed on to commons-codec.
 */
public class Crypter {
    private Crypter() {
    }

    public static String crypt(String salt, String cleartext) {
        return UnixCrypt.crypt(cleartext, salt);
    }
}
