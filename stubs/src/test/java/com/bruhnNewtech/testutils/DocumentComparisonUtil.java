/*
 * Stand-in for the maker's com.bruhnNewtech.testutils library, which can't be had.
 */
package com.bruhnNewtech.testutils;

import java.util.ArrayList;
import java.util.List;

import org.junit.Assert;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Compares a result document with a reference document in tests.
 */
public final class DocumentComparisonUtil {

	private DocumentComparisonUtil() {
	}

	/**
	 * Walk both trees: names, attributes and trimmed text must match, except nodes whose path
	 * (such as /Response/@time) matches a regular expression of the ignore list.
	 *
	 * @param reference the expected document
	 * @param result the document to check
	 * @param ignore regular expressions of paths to leave out, or null
	 * @param failOnDifference whether a difference fails the test
	 * @return the first difference, or null when there is none
	 */
	public static String compareDocuments(Document reference, Document result, List<String> ignore,
		boolean failOnDifference) {
		String difference = compare(reference.getDocumentElement(), result.getDocumentElement(), "", ignore);
		if ((null != difference) && failOnDifference) {
			Assert.fail(difference);
		}
		return difference;
	}

	private static boolean ignored(String path, List<String> ignore) {
		if (null != ignore) {
			for (String regex : ignore) {
				if (path.matches(regex)) {
					return true;
				}
			}
		}
		return false;
	}

	private static String compare(Element reference, Element result, String parentPath, List<String> ignore) {
		String path = parentPath + "/" + reference.getNodeName();
		if (ignored(path, ignore)) {
			return null;
		}
		if (!reference.getNodeName().equals(result.getNodeName())) {
			return path + ": element " + result.getNodeName() + " found";
		}
		String difference = compareAttributes(reference, result, path, ignore);
		if (null == difference) {
			difference = compareAttributes(result, reference, path, ignore);
		}
		if ((null == difference) && !text(reference).equals(text(result))) {
			difference = path + ": text '" + text(result) + "' found, '" + text(reference) + "' expected";
		}
		List<Element> referenceChildren = children(reference);
		List<Element> resultChildren = children(result);
		if ((null == difference) && (referenceChildren.size() != resultChildren.size())) {
			difference = path + ": " + resultChildren.size() + " child elements found, "
				+ referenceChildren.size() + " expected";
		}
		for (int i = 0; (null == difference) && (i < referenceChildren.size()); i++) {
			difference = compare(referenceChildren.get(i), resultChildren.get(i), path, ignore);
		}
		return difference;
	}

	private static String compareAttributes(Element one, Element other, String path, List<String> ignore) {
		NamedNodeMap attributes = one.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			Attr attribute = (Attr) attributes.item(i);
			String attributePath = path + "/@" + attribute.getName();
			if (!ignored(attributePath, ignore) && (!other.hasAttribute(attribute.getName())
				|| !attribute.getValue().equals(other.getAttribute(attribute.getName())))) {
				return attributePath + ": '" + one.getAttribute(attribute.getName()) + "' and '"
					+ other.getAttribute(attribute.getName()) + "' differ";
			}
		}
		return null;
	}

	private static String text(Element element) {
		StringBuilder text = new StringBuilder();
		for (Node child = element.getFirstChild(); null != child; child = child.getNextSibling()) {
			if ((Node.TEXT_NODE == child.getNodeType()) || (Node.CDATA_SECTION_NODE == child.getNodeType())) {
				text.append(child.getNodeValue());
			}
		}
		return text.toString().trim();
	}

	private static List<Element> children(Element element) {
		List<Element> children = new ArrayList<Element>();
		for (Node child = element.getFirstChild(); null != child; child = child.getNextSibling()) {
			if (Node.ELEMENT_NODE == child.getNodeType()) {
				children.add((Element) child);
			}
		}
		return children;
	}
}
