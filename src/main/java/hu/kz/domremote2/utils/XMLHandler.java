package hu.kz.domremote2.utils;

import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Parses a whole XML stream into a DOM and keeps the document. The inputs come from imported
 * files, so DOCTYPE declarations and external entities are refused where the parser allows it.
 */
public class XMLHandler {

	private Document document;

	public XMLHandler() {
	}

	public void OpenStream(InputStream in) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(false);
		factory.setValidating(false);
		factory.setExpandEntityReferences(false);
		// Not every platform parser knows these features; an unknown one is skipped and the
		// entity resolver below still blocks external entities.
		setFeature(factory, "http://apache.org/xml/features/disallow-doctype-decl", true);
		setFeature(factory, "http://xml.org/sax/features/external-general-entities", false);
		setFeature(factory, "http://xml.org/sax/features/external-parameter-entities", false);
		setFeature(factory, "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

		DocumentBuilder builder = factory.newDocumentBuilder();
		builder.setEntityResolver(new EntityResolver() {
			@Override
			public InputSource resolveEntity(String publicId, String systemId) {
				return new InputSource(new StringReader(""));
			}
		});
		document = builder.parse(in);
	}

	public Element getRootElement() {
		return document != null ? document.getDocumentElement() : null;
	}

	public NodeList getElementsByTagName(String name) {
		return document != null ? document.getElementsByTagName(name) : null;
	}

	private static void setFeature(DocumentBuilderFactory factory, String feature, boolean value) {
		try {
			factory.setFeature(feature, value);
		} catch (Exception ignored) {
		}
	}
}
