/*
 * Stand-in for the maker's com.bruhnNewtech.testutils library, which can't be had.
 */
package com.bruhnNewtech.testutils;

import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Node;

/**
 * Shows documents in tests.
 */
public final class DocumentTestUtil {

	private DocumentTestUtil() {
	}

	/**
	 * @param node a document or an element
	 * @return the node as indented XML
	 */
	public static String asDocString(Node node) {
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
			StringWriter writer = new StringWriter();
			transformer.transform(new DOMSource(node), new StreamResult(writer));
			return writer.toString();
		} catch (TransformerException e) {
			return e.toString();
		}
	}
}
