/*
 * Builds Velocity engines whose only resource loader reads templates from a configured
 * ClassLoader. The class loader must be set, directly or through a hint, before newVelocityEngine
 * is called, since each call wraps whatever is current in a new ClassLoaderResourceLoader.
 */
package org.evdevia.util.velocity;

import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.resource.loader.ResourceLoader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VelocityEngineFactory {
    @SuppressWarnings("unused")
    private static final Logger log = LoggerFactory.getLogger(VelocityEngineFactory.class);

    private ClassLoader classLoader;
    private String loggerName;

    public VelocityEngine newVelocityEngine() {
        ResourceLoader loader = new ClassLoaderResourceLoader(classLoader);
        VelocityEngine ve = new VelocityEngine();
        ve.setProperty("resource.loader", "classloader");
        ve.setProperty("classloader.resource.loader.instance", loader);
        // Properties are read at init, so both must be set before this call.
        ve.init();
        return ve;
    }

    public ClassLoader getClassLoader() {
        return classLoader;
    }

    public void setClassLoader(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    /**
     * A ClassLoader is used as is, a Class gives the loader that loaded it, and any other object
     * gives its own class's loader.
     */
    public void setClassLoaderHint(Object classLoaderHint) {
        if (classLoaderHint instanceof ClassLoader)
            classLoader = (ClassLoader) classLoaderHint;
        else if (classLoaderHint instanceof Class<?>)
            classLoader = ((Class<?>) classLoaderHint).getClassLoader();
        else
            classLoader = classLoaderHint.getClass().getClassLoader();
    }

    public String getLoggerName() {
        return loggerName;
    }

    public void setLoggerName(String loggerName) {
        this.loggerName = loggerName;
    }
}
