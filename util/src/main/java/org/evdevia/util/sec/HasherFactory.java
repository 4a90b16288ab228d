/*
 * Keeps one instance each of the plain, SSHA1 and crypt hashers in a map keyed by upper-cased
 * algorithm name, and returns them by case-insensitive name lookup.
 */
package org.evdevia.util.sec;

import java.util.Collection;
import java.util.TreeMap;

public class HasherFactory implements PasswordHasherFactory {

    /**
     * Keys are PLAIN, SSHA1 and CRYPT, so getKnownPasswordHashers lists the hashers in sorted key
     * order: CRYPT, PLAIN, SSHA1.
     */
    public TreeMap<String, PasswordHasher> hashers_byname;

    public HasherFactory() {
        checkHashers();
    }

    private synchronized void checkHashers() {
        // The null check makes the map be filled only once per factory.
        if (hashers_byname != null)
            return;
        hashers_byname = new TreeMap<String, PasswordHasher>();

        PasswordHasher plain_hasher = new PlainPasswordHasher();
        hashers_byname.put(plain_hasher.getAlgorithmName().toUpperCase(), plain_hasher);

        SSHA1PasswordHasher sha1_hasher = new SSHA1PasswordHasher();
        hashers_byname.put(sha1_hasher.getAlgorithmName().toUpperCase(), sha1_hasher);

        CryptPasswordHasher crypt_hasher = new CryptPasswordHasher();
        hashers_byname.put(crypt_hasher.getAlgorithmName().toUpperCase(), crypt_hasher);
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see org.evdevia.util.sec.PasswordHasherFactory#getPasswordHasher(java.lang.String)
     */
    @Override
    public PasswordHasher getPasswordHasher(String algo_name) {
        // A null name, as HashTools.parseAlorithmName gives for text without a prefix, maps to
        // null instead of failing in toUpperCase.
        if (algo_name == null)
            return null;
        return hashers_byname.get(algo_name.toUpperCase());
        
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.evdevia.util.sec.PasswordHasherFactory#getKnownPasswordHashers()
     */
    @Override
    public Collection<PasswordHasher> getKnownPasswordHashers() {
        return hashers_byname.values();
    }


}
