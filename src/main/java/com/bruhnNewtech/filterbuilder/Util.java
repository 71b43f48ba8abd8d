package com.bruhnNewtech.filterbuilder;

import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Configuration helpers.
 */
public final class Util {

	private Util() {
	}

	/**
	 * Merge an instance's element over a master element, such as an instance's Config over its
	 * template's: its attributes replace or add, each of its child elements merges into the first
	 * not yet matched child with the same name or is appended, and its text replaces the text.
	 *
	 * @param master the master element, left as it is
	 * @param instance the element merged over it
	 * @return the merged copy of master, in master's document
	 */
	public static Element mergeElements(Element master, Element instance) {
		Element copy = (Element) master.cloneNode(true);
		merge(copy, instance);
		return copy;
	}

	private static void merge(Element target, Element instance) {
		Document document = target.getOwnerDocument();
		NamedNodeMap attributes = instance.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			Attr attribute = (Attr) attributes.item(i);
			target.setAttribute(attribute.getName(), attribute.getValue());
		}
		Set<Node> matched = new HashSet<Node>();
		StringBuilder text = new StringBuilder();
		for (Node child = instance.getFirstChild(); null != child; child = child.getNextSibling()) {
			if (Node.ELEMENT_NODE == child.getNodeType()) {
				Element match = findUnmatched(target, child.getNodeName(), matched);
				if (null != match) {
					matched.add(match);
					merge(match, (Element) child);
				} else {
					matched.add(target.appendChild(document.importNode(child, true)));
				}
			} else if (Node.TEXT_NODE == child.getNodeType()) {
				text.append(child.getNodeValue());
			}
		}
		if (!text.toString().trim().isEmpty()) {
			Node child = target.getFirstChild();
			while (null != child) {
				Node next = child.getNextSibling();
				if (Node.TEXT_NODE == child.getNodeType()) {
					target.removeChild(child);
				}
				child = next;
			}
			target.insertBefore(document.createTextNode(text.toString()), target.getFirstChild());
		}
	}

	private static Element findUnmatched(Element target, String name, Set<Node> matched) {
		for (Node child = target.getFirstChild(); null != child; child = child.getNextSibling()) {
			if ((Node.ELEMENT_NODE == child.getNodeType()) && name.equals(child.getNodeName())
				&& !matched.contains(child)) {
				return (Element) child;
			}
		}
		return null;
	}
}
