/*
 * Checks that two resource resolvers can each supply the schema registered for namespace
 * urn:test:b while a.xsd is compiled. Each test registers that namespace, then hands the resolver
 * to a shared helper that builds the schema and validates sample documents.
 */
package org.evdevia.util.xml;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.StringReader;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.ls.LSResourceResolver;
import org.xml.sax.SAXException;

class LSResourceResolverTest {
	private static void validateWith(LSResourceResolver resolver) throws Exception {
		final SchemaFactory sf = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
		// The resolver must be set before newSchema, since lookups for referenced schemas happen
		// during compilation.
		sf.setResourceResolver(resolver);
		final Schema schema = sf
				.newSchema(new StreamSource(LSResourceResolverTest.class.getResourceAsStream("a.xsd")));
		// The same compiled schema must accept the content 42 and reject x with a SAXException, so
		// one passing and one failing case are checked.
		schema.newValidator().validate(new StreamSource(new StringReader("<a xmlns='urn:test:a'>42</a>")));
		assertThrows(SAXException.class, () -> schema.newValidator()
				.validate(new StreamSource(new StringReader("<a xmlns='urn:test:a'>x</a>"))));
	}

	@Test
	void moduleResolverResolvesImportedSchema() throws Exception {
		final ModuleLSResourceResolver r = new ModuleLSResourceResolver(getClass().getModule());
		// Maps the namespace to a resource path looked up in the test class's module.
		r.addXSDResource("urn:test:b", "org/evdevia/util/xml/b.xsd");
		validateWith(r);
	}

	@Test
	@SuppressWarnings("deprecation")
	void classpathResolverResolvesImportedSchema() throws Exception {
		final ClasspathLSResourceResolver r = new ClasspathLSResourceResolver();
		// Same mapping through the deprecated classpath-based resolver, hence the suppressed
		// warning.
		r.addXSDResource("urn:test:b", "org/evdevia/util/xml/b.xsd");
		validateWith(r);
	}
}
