/*
 * Stand-in for the maker's com.bruhnNewtech.commons util library, which can't be had.
 */
package com.bruhnNewtech.commons.util;

import com.bruhnNewtech.commons.exception.XMLException;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads XML documents with StAX, one at a time, from a stream that stays open.
 */
public final class StaxXMLUtil {

	private final XMLStreamReader reader;

	private StaxXMLUtil(XMLStreamReader reader) {
		this.reader = reader;
	}

	/**
	 * @param input the stream to read from
	 * @return a reader of that stream
	 */
	public static StaxXMLUtil createReader(InputStream input) {
		try {
			return new StaxXMLUtil(XMLInputFactory.newInstance().createXMLStreamReader(input));
		} catch (XMLStreamException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Read one document, up to the end of its root element and no further.
	 *
	 * @return the document
	 * @throws XMLException when no document can be made
	 * @throws XMLStreamException when the stream is not XML
	 */
	public Document readDocument() throws XMLException, XMLStreamException {
		Document document;
		try {
			document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		} catch (ParserConfigurationException e) {
			throw new XMLException("No document builder", e);
		}
		Node current = document;
		do {
			int event = reader.next();
			if (XMLStreamConstants.START_ELEMENT == event) {
				Element element = document.createElement(reader.getLocalName());
				for (int i = 0; i < reader.getAttributeCount(); i++) {
					element.setAttribute(reader.getAttributeLocalName(i), reader.getAttributeValue(i));
				}
				current = current.appendChild(element);
			} else if (XMLStreamConstants.END_ELEMENT == event) {
				current = current.getParentNode();
			} else if (((XMLStreamConstants.CHARACTERS == event) || (XMLStreamConstants.CDATA == event))
				&& (current != document)) {
				current.appendChild(document.createTextNode(reader.getText()));
			} else if (XMLStreamConstants.END_DOCUMENT == event) {
				throw new XMLException("No root element", null);
			}
		} while (current != document || (null == document.getDocumentElement()));
		return document;
	}
}
