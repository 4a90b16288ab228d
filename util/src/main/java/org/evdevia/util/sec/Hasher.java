/*
 * Reads a command, cleartext password, salt, algorithm name and stored hash from the environment,
 * then either hashes the password or checks it against the stored hash, using a HasherFactory
 * lookup. Results go only to the log, and the exit status tells the outcome: 0 when the command
 * ran, even if the password is wrong, 1 for an unknown command and 2 to 5 for missing inputs or
 * unknown algorithms.
 */
package org.evdevia.util.sec;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Command line tool to hash or check a password, configured through the environment variables CMD, PW, SALT, ALG
 * and HASHED.
 */
public class Hasher {

    protected static Log                  log    = LogFactory.getLog(Hasher.class);

    protected static PasswordHasherFactory passwordHasherFactory;

    public static void main(String[] args) throws Exception {
        // The factory is built first because both branches look up their hasher in it.
        passwordHasherFactory = new HasherFactory();

        String command = System.getenv("CMD");
        if (command == null || command.length() == 0) {
            command = "hash";
            log.info("Using default CMD hash");
        } else {
            log.info("Using given CMD " + command);
        }

        String pwcleartext = System.getenv("PW");
        if (pwcleartext == null || pwcleartext.length() == 0) {
            log.fatal("No PW given.");
            // Exiting here keeps a null or empty PW from reaching the hashers.
            System.exit(2);
        } else
            log.info("Using given PW");

        if (command.equals("hash")) {

            String salt = System.getenv("SALT");

            if (salt == null || salt.length() == 0) {
                // A random salt has HashTools.DEFAULT_SALTLENGTH, that is four, characters, which
                // is the length SSHA1PasswordHasher.checkPassword reads back.
                salt = HashTools.randomSalt();
                log.info("No SALT given, using random salt " + salt);
            } else
                log.info("Using given SALT " + salt);

            String algo_name = System.getenv("ALG");

            if (algo_name == null || algo_name.length() == 0) {
                algo_name = "SSHA1";
                log.info("No ALG given, using default algorithm " + algo_name);
            } else
                log.info("Using given ALG " + algo_name);

            // Lookup ignores case, so ALG=ssha1 and ALG=SSHA1 pick the same hasher.
            PasswordHasher pwhasher = passwordHasherFactory.getPasswordHasher(algo_name);
            if (pwhasher == null) {
                log.fatal("Could not find hasher for algorithm " + algo_name);
                System.exit(3);
            } else
                log.info("Got PasswordHasher of class " + pwhasher.getClass().getName());

            String hashed = pwhasher.hashPassword(pwcleartext, salt);
            log.info("Computed password to " + hashed);

            // Exiting here stops control from falling into the check branch and the
            // unknown-command error at the end.
            System.exit(0);
        }

        if (command.equals("check")) {
            String hashed = System.getenv("HASHED");

            if (hashed == null || hashed.length() == 0) {
                log.fatal("No HASHED pw given to check");
                System.exit(4);
            } else
                log.info("Using HASHED " + hashed);

            // The algorithm comes from the "{NAME}" prefix of HASHED; without one the name is
            // null, the lookup returns null and the tool exits with 5.
            String algo_name = HashTools.parseAlorithmName(hashed);
            log.info("Parsed algo_name to " + algo_name);

            PasswordHasher pwhasher = passwordHasherFactory.getPasswordHasher(algo_name);
            if (pwhasher == null) {
                log.fatal("Could not find hasher for algorithm " + algo_name);
                System.exit(5);
            } else
                log.info("Got PasswordHasher of class " + pwhasher.getClass().getName());

            boolean pwok = pwhasher.checkPassword(pwcleartext, hashed);
            log.info("The PW seems to be " + (pwok ? "OK" : "WRONG"));
            
            
            System.exit(0);
        }

        log.fatal("What did you want? " + command + "?");
        System.exit(1);
    }

}
