package org.evdevia.util.sec;

public interface PasswordHasher {

    /**
     * Generate a hashedpw string for the given cleartext password Will prepend an (unique) algorithm name key Will
     * generate a new random salt for a SSHA1 or crypt algorithm
     * 
     * @param cleartext
     * @return
     */
    public String hashPassword(String cleartext);

    /**
     * Generate a hashedpw string for the given cleartext password Will prepend an (unique) algorithm name key
     * 
     * @param cleartext
     * @return
     */
    public String hashPassword(String cleartext, String salt);

    /**
     * Check a given cleartext password
     * 
     * @param cleartext
     *            the PW to be checked
     * @param hashed
     *            the hashedpw it's supposed to match
     * @return true iff the given PW matches the given hashedpw
     */
    public boolean checkPassword(String cleartext, String hashed);

    public String getAlgorithmName();
    
    public int getSaltLength();
}
