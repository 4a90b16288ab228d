/**
 * Module for a collection of utilities.
 *
 */
module org.evdevia.util.base {
    // Transitive, so any module that reads this one also reads java.xml without declaring it.
    requires transitive java.xml;
    requires javax.persistence;
    requires org.apache.commons.codec;
    requires org.evdevia.login.htpasswd.jaas;
    requires org.slf4j;
    
    exports org.evdevia.util.sec;
    exports org.evdevia.util.ryu;
    exports org.evdevia.util.net;
    exports org.evdevia.util.reflect;
    exports org.evdevia.util.datetime;
    exports org.evdevia.util.formula;
    exports org.evdevia.util.lang;
    exports org.evdevia.util.xml;
    exports org.evdevia.util.annotations;
    exports org.evdevia.util.formula.ast;
    exports org.evdevia.util.io;

    // Opening the package grants deep reflective access at runtime to the named serialization and
    // remoting modules only; exports alone would not.
    opens org.evdevia.util.datetime to com.fasterxml.jackson.databind, com.google.gson, org.evdevia.remoting;
    
    // Registers HasherFactory so that ServiceLoader lookups of PasswordHasherFactory can find it.
    provides org.evdevia.util.sec.PasswordHasherFactory with org.evdevia.util.sec.HasherFactory;
}
