/*
 * Hashes passwords through Crypter.crypt with a two-character salt and stores them behind the
 * "{CRYPT}" prefix inherited from PlainPasswordHasher. Checking reads the salt back from the
 * stored text and hashes again, so hashing and checking must agree on where the salt sits.
 */
package org.evdevia.util.sec;

public class CryptPasswordHasher extends PlainPasswordHasher implements PasswordHasher {
    public CryptPasswordHasher() {
        super();
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.evdevia.util.sec.PasswordHasher#hashPassword(java.lang.String, java.lang.String)
     */
    @Override
    public String hashPassword(String cleartext, String salt) {
        return algo_prefix + Crypter.crypt(salt, cleartext);
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.evdevia.util.sec.PasswordHasher#checkPassword(java.lang.String, java.lang.String)
     */
    @Override
    public boolean checkPassword(String cleartext, String hashed) {
        String hash_salt = stripAlgorithmKey(hashed);
        // The salt is the first two characters after the prefix, matching getSaltLength; a null
        // stored value, or one shorter than two characters after stripping, makes this throw.
        String salt = hash_salt.substring(0, 2);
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
        return "CRYPT";
    }

    @Override
    public int getSaltLength() {
        return 2;
    }
}
