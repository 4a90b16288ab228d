package org.evdevia.util.xml;

/**
 * LSInput over a class-path resource: a resource of the unnamed module of the context class
 * loader (or of this class's loader when there is none).
 * 
 * @deprecated
 * @see ModuleLSInput
 */
@Deprecated
public class ClasspathLSInput extends ModuleLSInput {
    public ClasspathLSInput(String resourcePath, String publicId, String systemId, String baseURI) {
        super(loader().getUnnamedModule(), resourcePath, publicId, systemId, baseURI);
    }

    private static ClassLoader loader() {
        final ClassLoader loader = Thread.currentThread().getContextClassLoader();
        return loader != null ? loader : ClasspathLSInput.class.getClassLoader();
    }
}
