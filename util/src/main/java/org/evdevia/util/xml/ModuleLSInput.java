/*
 * Serves an XML parser's resource resolver with input read from a named resource of a Java module.
 * The module and path are fixed at construction, and the resource is opened on each getByteStream
 * call; the class keeps no reference to the stream it hands out. Character stream, string data and
 * encoding are always null, so bytes are the only source. Only the public id, system id and base
 * URI can be changed; every other setter throws UnsupportedOperationException.
 */
package org.evdevia.util.xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

import org.w3c.dom.ls.LSInput;

/**
 * LSInput over a resource of a Module, opened when the parser asks for the byte stream; null
 * when the resource cannot be read.
 */
public class ModuleLSInput implements LSInput {
    /**
     * Final: each getByteStream call reads the same module resource.
     */
    private final Module module;
    private final String resourcePath;
    /**
     * Not final, because the LSInput setters may replace these identifiers after construction.
     */
    private String publicId;
    private String systemId;
    private String baseURI;

    public ModuleLSInput(Module module, String resourcePath, String publicId, String systemId, String baseURI) {
        this.module = module;
        this.resourcePath = resourcePath;
        this.publicId = publicId;
        this.systemId = systemId;
        this.baseURI = baseURI;
    }

    @Override
    public InputStream getByteStream() {
        // Module.getResourceAsStream returns null for an absent resource and throws IOException on
        // a read error. Both cases end as null here, so the caller cannot tell them apart.
        try {
            return module.getResourceAsStream(resourcePath);
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public void setByteStream(InputStream byteStream) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Reader getCharacterStream() {
        // Null here and from getStringData leaves the byte stream as the only input.
        return null;
    }

    @Override
    public void setCharacterStream(Reader characterStream) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getStringData() {
        return null;
    }

    @Override
    public void setStringData(String stringData) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getSystemId() {
        return systemId;
    }

    @Override
    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    @Override
    public String getPublicId() {
        return publicId;
    }

    @Override
    public void setPublicId(String publicId) {
        this.publicId = publicId;
    }

    @Override
    public String getBaseURI() {
        return baseURI;
    }

    @Override
    public void setBaseURI(String baseURI) {
        this.baseURI = baseURI;
    }

    @Override
    public String getEncoding() {
        return null;
    }

    @Override
    public void setEncoding(String encoding) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean getCertifiedText() {
        // False: the text is never claimed to be certified.
        return false;
    }

    @Override
    public void setCertifiedText(boolean certifiedText) {
        throw new UnsupportedOperationException();
    }
}
