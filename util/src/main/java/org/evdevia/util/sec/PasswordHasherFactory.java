package org.evdevia.util.sec;

import java.util.Collection;

public interface PasswordHasherFactory {

    /**
     * Get the only given PasswordHasher instance for the given algorithm name. Returns null if the given algorithm name
     * is not known to this factory
     * 
     * @param algo_name
     * @return
     */
    public PasswordHasher getPasswordHasher(String algo_name);

    /**
     * @return a collection of all known PasswordHasher instances
     */
    public Collection<PasswordHasher> getKnownPasswordHashers();

}
