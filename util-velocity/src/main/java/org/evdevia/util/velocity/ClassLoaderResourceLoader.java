/*
 * Feeds Velocity templates from a given ClassLoader, opening each named resource as a character
 * stream. Resources are treated as never changing: the load time is fixed when the loader is
 * built, so Velocity's modification checks never report a change and cached templates are kept.
 */
package org.evdevia.util.velocity;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;

import org.apache.velocity.exception.ResourceNotFoundException;
import org.apache.velocity.runtime.resource.Resource;
import org.apache.velocity.runtime.resource.loader.ResourceLoader;
import org.apache.velocity.util.ExtProperties;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClassLoaderResourceLoader extends ResourceLoader {
    private static final Logger log = LoggerFactory.getLogger(ClassLoaderResourceLoader.class);

    /**
     * Construction time in milliseconds, reported as the last-modified time of every resource.
     */
    private final long timestamp;
    private final ClassLoader classLoader;

    public ClassLoaderResourceLoader(ClassLoader classLoader) {
        this.classLoader = classLoader;
        this.timestamp = System.currentTimeMillis();
    }

    @Override
    public void init(ExtProperties configuration) {
        // We have no pithy stuff to do ...
    }

    @Override
    public Reader getResourceReader(String source, String encoding) throws ResourceNotFoundException {
        // The source name goes to the class loader unchanged, so it must be a class-path resource
        // path.
        InputStream inputStream = classLoader.getResourceAsStream(source);
        // A missing resource yields null here rather than a ResourceNotFoundException.
        if (inputStream == null) {
            log.warn(String.format("ClassLoaderResourceLoader.getResourceReader(%s, %s): inputStream NULL, returning NULL",
                    source, encoding));
            return null;
        }
        Reader reader;
        // A null encoding, or one the JVM does not support, falls back to the platform default
        // charset.
        if (encoding == null) {
            reader = new InputStreamReader(inputStream);
        } else {
            try {
                reader = new InputStreamReader(inputStream, encoding);
            } catch (UnsupportedEncodingException e) {
                log.warn(String.format("ClassLoaderResourceLoader.getResourceReader(%s): Failed to get InputStreamReader for encoding='%s', using default encoding",
                        source, encoding));
                reader = new InputStreamReader(inputStream);
            }
        }
        return reader;
    }

    @Override
    public boolean isSourceModified(Resource resource) {
        // We assume resources to be static ...
        return false;
    }

    @Override
    public long getLastModified(Resource resource) {
        return timestamp;
    }

}
