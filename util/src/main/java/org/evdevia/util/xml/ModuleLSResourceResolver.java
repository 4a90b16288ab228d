/*
 * Resolves XML Schema imports by namespace URI to resources read from the Module given at
 * construction, wrapping each registered path in a ModuleLSInput. Unregistered namespaces and
 * non-schema requests return null so the parser resolves them itself.
 */
package org.evdevia.util.xml;

import java.util.HashMap;
import java.util.Map;

import javax.xml.XMLConstants;

import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSResourceResolver;

public class ModuleLSResourceResolver implements LSResourceResolver {
    private final Module module;
    private final Map<String, String> xsdResources = new HashMap<>();

    public ModuleLSResourceResolver(Module module) {
        this.module = module;
    }

    public void addXSDResource(String nsURI, String resourcePath) {
        // A later registration for the same namespace replaces the earlier path.
        xsdResources.put(nsURI, resourcePath);
    }

    @Override
    public LSInput resolveResource(String type, String namespaceURI, String publicId, String systemId, String baseURI) {
        if (XMLConstants.W3C_XML_SCHEMA_NS_URI.equals(type)) {
            final String resourcePath = xsdResources.get(namespaceURI);
            // A null namespace URI matches only a path registered under a null key.
            if (resourcePath != null)
                return new ModuleLSInput(module, resourcePath, publicId, systemId, baseURI);
        }
        return null;
    }

    public Module getModule() {
        return module;
    }
}
