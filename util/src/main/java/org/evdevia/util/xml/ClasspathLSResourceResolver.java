/*
 * Maps XML Schema namespace URIs to resource paths and returns a ClasspathLSInput for that path
 * when a schema load asks for a registered namespace. Every other request gets null, which lets
 * the parser fall back to its own resolution, so namespaces must be registered before parsing.
 */
package org.evdevia.util.xml;

import java.util.HashMap;
import java.util.Map;

import javax.xml.XMLConstants;

import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSResourceResolver;

/**
 * A LSResourceResolver, that resolves XML schema paths to the
 * class loader.
 * 
 * @deprecated
 * @see ModuleLSResourceResolver
 */
@Deprecated
public class ClasspathLSResourceResolver implements LSResourceResolver {
    private Map<String, String> xsdResources = new HashMap<>();

    public void addXSDResource(String nsURI, String resourcePath) {
        // Registering the same namespace twice keeps only the later path.
        xsdResources.put(nsURI, resourcePath);
    }

    @Override
    public LSInput resolveResource(String type, String namespaceURI, String publicId, String systemId, String baseURI) {
        // Only schema requests are looked up, so DTD or other resource types always get null.
        if (XMLConstants.W3C_XML_SCHEMA_NS_URI.equals(type)) {
            final String resourcePath = xsdResources.get(namespaceURI);
            if (resourcePath != null)
                return new ClasspathLSInput(resourcePath, publicId, systemId, baseURI);
        }
        return null;
    }
}
