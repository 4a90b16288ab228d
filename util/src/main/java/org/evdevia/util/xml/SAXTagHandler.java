package org.evdevia.util.xml;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Define a dispatching SAX event handler.
 * 
 */
public interface SAXTagHandler {

    /**
     * See {@link org.xml.sax.ContentHandler#startElement(String,
     * String, String, Attributes)}.
     * 
     * @param ns
     * @param localName
     * @param qname
     * @param attrs
     * @return the content handler which receives the child element events
     *         before it is closed by a call of {@link #closeTag(String, String, String)}.
     * @throws SAXException
     */
    SAXTagHandler startChildElement(String ns, String localName, String qname, Attributes attrs) throws SAXException;

    /**
     * See {@link org.xml.sax.ContentHandler#characters(char[], int, int)}.
     * 
     * @param ch
     * @param start
     * @param n
     * @throws SAXException
     */
    void processCharacters(char ch[], int start, int n) throws SAXException;

    /**
     * See {@link org.xml.sax.ContentHandler#endElement(String, String, String)}
     * 
     * @param clsUri
     * @param clsName
     * @param clsQName
     * @throws SAXException
     */
    void closeTag(String clsUri, String clsName, String clsQName) throws SAXException;
}
