/*
 * Stand-in for the maker's com.bruhnNewtech.commons util library, which can't be had.
 */
package com.bruhnNewtech.commons.util;

import com.bruhnNewtech.commons.exception.XMLException;

import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * DOM helpers.
 */
public final class XMLUtil {

	private XMLUtil() {
	}

	/**
	 * @param element the element to search
	 * @param name the tag name
	 * @return the first descendant element with that name, or null
	 */
	public static Element getElementByTagName(Element element, String name) {
		return (Element) element.getElementsByTagName(name).item(0);
	}

	/**
	 * @param element the parent
	 * @return its first child element, or null
	 */
	public static Element getFirstChildElement(Element element) {
		for (Node child = element.getFirstChild(); null != child; child = child.getNextSibling()) {
			if (Node.ELEMENT_NODE == child.getNodeType()) {
				return (Element) child;
			}
		}
		return null;
	}

	/**
	 * @param document the document to search
	 * @param name the tag name
	 * @return the elements with that name, in document order
	 */
	public static Element[] getElementsByTagName(Document document, String name) {
		NodeList nodes = document.getElementsByTagName(name);
		Element[] elements = new Element[nodes.getLength()];
		for (int i = 0; i < elements.length; i++) {
			elements[i] = (Element) nodes.item(i);
		}
		return elements;
	}

	/**
	 * @param document the document to search
	 * @param name the tag name
	 * @return the first element with that name, or null
	 */
	public static Element getFirstElementByTagName(Document document, String name) {
		return (Element) document.getElementsByTagName(name).item(0);
	}

	/**
	 * @param document the document
	 * @param xmlDeclaration whether the XML declaration is written
	 * @param indent whether the output is indented
	 * @return the document as text
	 * @throws XMLException when it can't be written
	 */
	public static String convertDomToString(Document document, boolean xmlDeclaration, boolean indent)
		throws XMLException {
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, xmlDeclaration ? "no" : "yes");
			transformer.setOutputProperty(OutputKeys.INDENT, indent ? "yes" : "no");
			StringWriter writer = new StringWriter();
			transformer.transform(new DOMSource(document), new StreamResult(writer));
			return writer.toString();
		} catch (TransformerException e) {
			throw new XMLException("Document can't be written", e);
		}
	}
}
