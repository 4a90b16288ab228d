/*
 * Stores the password itself behind a "{PLAIN}" prefix and serves as base class for the other
 * hashers, which inherit the prefix handling and the one-argument hashPassword that draws a random
 * salt.
 */
package org.evdevia.util.sec;

public class PlainPasswordHasher implements PasswordHasher {

    /**
     * Built during construction through a call to getAlgorithmName, which subclasses override, so
     * each subclass gets its own prefix such as "{SSHA1}"; that override must not read subclass
     * fields, which are not yet set at this point.
     */
    protected final String algo_prefix = "{" + getAlgorithmName() + "}";

    /*
     * (non-Javadoc)
     * 
     * @see org.evdevia.util.sec.PasswordHasher#hashPassword(java.lang.String)
     */
    public String hashPassword(String cleartext) {
        return hashPassword(cleartext, HashTools.randomSalt());
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.evdevia.util.sec.PasswordHasher#hashPassword(java.lang.String, java.lang.String)
     */
    public String hashPassword(String cleartext, String salt) {
        return algo_prefix + cleartext;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.evdevia.util.sec.PasswordHasher#checkPassword(java.lang.String, java.lang.String)
     */
    public boolean checkPassword(String cleartext, String hashed) {
        // The prefix is optional here: both "{PLAIN}secret" and "secret" match the cleartext
        // "secret".
        return cleartext.equals(stripAlgorithmKey(hashed));
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.evdevia.util.sec.PasswordHasher#getAlgorithmName()
     */
    public String getAlgorithmName() {
        return "PLAIN";
    }
    
    public String getAlgorithmPrefix() {
        return algo_prefix;
    }

    protected String stripAlgorithmKey(final String from_password) {
        if (from_password == null)
            return null;
        if (from_password.startsWith(algo_prefix)) {
            return from_password.substring(algo_prefix.length());
        }
        return from_password;
    }

    protected String prependAlgorithmKey(final String to_password) {
        if (to_password == null)
            return null;
        if (to_password.startsWith(algo_prefix))
            return to_password;
        return algo_prefix + to_password;
    }

    public int getSaltLength() {
        return 0;
    }

}
