/*
 * Hashes a password with SHA-1 over the UTF-8 bytes of password followed by salt, Base64-encodes
 * the digest and stores it with the salt behind the "{SSHA1}" prefix. Checking pulls the salt from
 * the end of the stored text and hashes again, so the stored layout must stay as built here.
 */
package org.evdevia.util.sec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.bouncycastle.util.encoders.Base64;

public class SSHA1PasswordHasher extends PlainPasswordHasher implements PasswordHasher {

    /*
     * (non-Javadoc)
     * 
     * @see org.evdevia.util.sec.PasswordHasher#hashPassword(java.lang.String, java.lang.String)
     */
    @Override
    public String hashPassword(String cleartext, String salt) {
        // sha1 already ends with the salt, so the stored form is prefix, 28 Base64 characters,
        // then the salt twice; with salt "ab12" it ends in "ab12ab12".
        return algo_prefix + sha1(cleartext, salt) + salt;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.evdevia.util.sec.PasswordHasher#checkPassword(java.lang.String, java.lang.String)
     */
    @Override
    public boolean checkPassword(String cleartext, String hashed) {
        String hash_salt = stripAlgorithmKey(hashed);
        int l = hash_salt.length();
        // The salt is taken as the last four characters, so only four-character salts round-trip;
        // null or shorter input throws.
        String salt = hash_salt.substring(l - 4);
        String rehashed = hashPassword(cleartext, salt);

        return rehashed.equals(hashed);
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.evdevia.util.sec.PasswordHasher#getAlgorithmName()
     */
    @Override
    public String getAlgorithmName() {
        return "SSHA1";
    }

    private String sha1(String cleartext, String salt) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            OutputStreamWriter osw = new OutputStreamWriter(baos, "UTF-8");

            osw.write(cleartext);
            osw.write(salt);
            // Closing the writer flushes its buffered UTF-8 bytes into baos; without it
            // toByteArray could miss them.
            osw.close();
            baos.close();

            MessageDigest sha1digest = MessageDigest.getInstance("SHA-1");

            sha1digest.update(baos.toByteArray());
            byte[] sha1ba = sha1digest.digest();

            ByteArrayOutputStream baos2 = new ByteArrayOutputStream();

            Base64.encode(sha1ba, baos2);
            baos2.close();

            // Base64 output is ASCII, so decoding with the platform charset gives the same text.
            String s = new String(baos2.toByteArray());
            return s + salt;
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public int getSaltLength() {
        return 4;
    }
}
