/*
 * Keeps a FileDeleterImpl's maxDeleteAttempts in step with the OSGi Configuration Admin entry for
 * one fixed PID, and runs that deleter on a thread of its own. The ConfigurationAdmin and the
 * deleter must both be set before initialize is called. initialize writes a default configuration
 * if none is stored, applies it, then starts the thread; destroy interrupts the thread and waits
 * for it to end. configurationEvent rereads the properties whenever the PID is updated and hands
 * them to updated, which parses, checks and applies the value.
 */
package org.evdevia.util.aop.impl;

import java.io.IOException;
import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.cm.ConfigurationEvent;
import org.osgi.service.cm.ConfigurationListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OsgiConfigListener implements ConfigurationListener {
    private static final Logger log = LoggerFactory.getLogger(OsgiConfigListener.class);

    /** Our default parameters. */
    private static final int DEFAULT_MAX_DELETE_ATTEMPTS = 10;
    /**
     * PID that is read, created and watched; configurationEvent ignores events for any other PID.
     */
    private static final String CONFIG_PID = "org.evdevia.util.aop";

    private ConfigurationAdmin configurationAdmin;
    private FileDeleterImpl fileDeleter;

    private Thread thread;

    /**
     * The value is stored as a String; updated parses the value's toString form, so string and
     * numeric values are both accepted.
     */
    private static Dictionary<String, Object> getDefaultConfig() {
        final Dictionary<String, Object> props = new Hashtable<String, Object>();
        props.put("maxDeleteAttempts", String.valueOf(DEFAULT_MAX_DELETE_ATTEMPTS));
        return props;
    }

    private void createDefaultConfig() {
        try {
            final Configuration cfg = configurationAdmin.getConfiguration(CONFIG_PID);
            Dictionary<String, Object> props = cfg.getProperties();
            // Null properties mean nothing is stored for the PID yet, so the defaults are written
            // back and later reads and events see them.
            if (props == null) {
                props = getDefaultConfig();
                log.info("Creating default configuration [{}] for PID [{}].", props, CONFIG_PID);
                cfg.update(props);
            }
            // Applied here as well, so the deleter is configured before its thread starts without
            // waiting for a CM_UPDATED event.
            updated(props);
        } catch (IOException e) {
            log.warn("Caught I/O exception while inspecting configuration PID [" + CONFIG_PID + "]", e);
        }
    }

    public void initialize() {
        createDefaultConfig();
        log.info("Starting file deleter thread.");
        thread = new Thread(fileDeleter, "aop-util-file-deleter");
        thread.start();
    }

    public void destroy() {
        if (thread != null) {
            log.info("Stopping file deleter thread...");
            // The interrupt asks the deleter to stop, and join then blocks until its run method
            // has returned.
            thread.interrupt();
            try {
                thread.join();
                log.info("File deleter thread has successfully been stopped.");
            } catch (InterruptedException e) {
                log.warn("Wait for file deleter thread was interrupted.");
            }
            // Cleared so that a second call to destroy does nothing.
            thread = null;
        }
    }

    public void configurationEvent(ConfigurationEvent event) {
        if (CONFIG_PID.equals(event.getPid()) && event.getType() == ConfigurationEvent.CM_UPDATED) {
            Dictionary<String, Object> props;
            try {
                props = configurationAdmin.getConfiguration(CONFIG_PID).getProperties();
            } catch (IOException e) {
                log.warn("Caught I/O exception while reading configuration PID [" + CONFIG_PID
                        + "] upon update, using default config", e);
                // A failed read falls back to the defaults, which sets the limit back to 10.
                props = getDefaultConfig();
            }
            updated(props);
        }
    }

    public void updated(Dictionary<String, ?> properties) {
        if (log.isDebugEnabled()) {
            log.debug("updated called with properties [{}].", properties);
        }
        // Null properties leave the current setting untouched.
        if (properties == null) {
            return;
        }
        // Starts from the current value, so a configuration without the key keeps it.
        int newMaxDeleteAttempts = fileDeleter.getMaxDeleteAttempts();
        Object maxDeleteAttemptsValue = properties.get("maxDeleteAttempts");
        if (maxDeleteAttemptsValue != null) {
            try {
                newMaxDeleteAttempts = Integer.parseInt(maxDeleteAttemptsValue.toString());
                if (log.isDebugEnabled()) {
                    log.debug("Parameter maxDeleteAttempts parsed to [{}].", newMaxDeleteAttempts);
                }
                // For example, "0" or "-3" become 10. "abc", or " 5" with a leading space, throw
                // NumberFormatException, because parseInt does not trim, and also become 10.
                if (newMaxDeleteAttempts < 1) {
                    newMaxDeleteAttempts = DEFAULT_MAX_DELETE_ATTEMPTS;
                    log.error("Number [{}] less than one given for option maxDeleteAttempts, using default value [{}] instead.", maxDeleteAttemptsValue, newMaxDeleteAttempts);
                }
            } catch (NumberFormatException e) {
                newMaxDeleteAttempts = DEFAULT_MAX_DELETE_ATTEMPTS;
                log.error("Non-number [{}] given for option maxDeleteAttempts, using default value [{}] instead.", maxDeleteAttemptsValue, newMaxDeleteAttempts);
            }
        }
        // The setter is called only on a real change, so repeating the same value just returns.
        if (newMaxDeleteAttempts != fileDeleter.getMaxDeleteAttempts()) {
            log.info("Parameter maxDeleteAttempts changed to [{}].", newMaxDeleteAttempts);
            fileDeleter.setMaxDeleteAttempts(newMaxDeleteAttempts);
        }
    }

    public void setConfigurationAdmin(ConfigurationAdmin configurationAdmin) {
        this.configurationAdmin = configurationAdmin;
    }

    public void setFileDeleter(FileDeleterImpl fileDeleter) {
        this.fileDeleter = fileDeleter;
    }

}
