package com.bruhnNewtech.filterbuilder.filter;

import java.time.Instant;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Builds and reads the messages that filters and clients exchange: requests, responses and
 * broadcasts, whose root attributes tell who sent them, to whom, and what for.
 */
public final class RequestResponseUtility {

	private static final String REQUEST = "Request";
	private static final String RESPONSE = "Response";
	private static final String BROADCAST = "Broadcast";
	private static final String FROM = "from";
	private static final String TO = "to";
	private static final String ACTION = "action";
	private static final String FILTER_ID = "filterId";
	private static final String STATUS = "status";
	private static final String TIME = "time";
	private static final String MESSAGE_ID = "messageId";
	private static final String ERROR = "ERROR";

	private RequestResponseUtility() {
	}

	private static Document newDocument(String rootName) throws ParserConfigurationException {
		Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element root = document.createElement(rootName);
		root.setAttribute(TIME, Instant.now().toString());
		document.appendChild(root);
		return document;
	}

	/**
	 * @param from the address of the sender
	 * @param to the address of the receiver
	 * @param action what is requested
	 * @param filterId the filter the request is for
	 * @return the request
	 * @throws ParserConfigurationException when no document can be made
	 */
	public static Document createRequest(String from, String to, String action, String filterId)
		throws ParserConfigurationException {
		Document document = newDocument(REQUEST);
		Element root = document.getDocumentElement();
		root.setAttribute(FROM, from);
		root.setAttribute(TO, to);
		root.setAttribute(ACTION, action);
		root.setAttribute(FILTER_ID, filterId);
		return document;
	}

	/**
	 * @param request the request to answer
	 * @param status the status of the answer, such as OK or ERROR
	 * @return the response, from and to swapped, with the request's messageId
	 * @throws ParserConfigurationException when no document can be made
	 */
	public static Document createResponse(Document request, String status) throws ParserConfigurationException {
		Element requestRoot = request.getDocumentElement();
		Document document = newDocument(RESPONSE);
		Element root = document.getDocumentElement();
		root.setAttribute(FROM, requestRoot.getAttribute(TO));
		root.setAttribute(TO, requestRoot.getAttribute(FROM));
		root.setAttribute(ACTION, requestRoot.getAttribute(ACTION));
		root.setAttribute(FILTER_ID, requestRoot.getAttribute(FILTER_ID));
		root.setAttribute(STATUS, status);
		if (requestRoot.hasAttribute(MESSAGE_ID)) {
			root.setAttribute(MESSAGE_ID, requestRoot.getAttribute(MESSAGE_ID));
		}
		return document;
	}

	/**
	 * @param request the request to answer
	 * @param message what went wrong
	 * @return a response with status ERROR and the message in an Error element
	 * @throws ParserConfigurationException when no document can be made
	 */
	public static Document createErrorResponse(Document request, String message) throws ParserConfigurationException {
		Document document = createResponse(request, ERROR);
		Element error = document.createElement("Error");
		error.setTextContent(message);
		document.getDocumentElement().appendChild(error);
		return document;
	}

	/**
	 * @param filterId the filter that broadcasts
	 * @return the broadcast, its root the first child of the document
	 */
	public static Document createBroadcast(String filterId) {
		try {
			Document document = newDocument(BROADCAST);
			document.getDocumentElement().setAttribute(FILTER_ID, filterId);
			return document;
		} catch (ParserConfigurationException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * @param document a message
	 * @return true when it is a response
	 * @throws ParserConfigurationException never: kept for the callers
	 */
	public static boolean isResponse(Document document) throws ParserConfigurationException {
		return RESPONSE.equals(document.getDocumentElement().getNodeName());
	}

	/**
	 * @param document a message
	 * @return true when it is a broadcast
	 */
	public static boolean isBroadCast(Document document) {
		return BROADCAST.equals(document.getDocumentElement().getNodeName());
	}

	/**
	 * @param document a response
	 * @return its status, or null
	 */
	public static String getResponseStatus(Document document) {
		return getAttribute(document, STATUS);
	}

	/**
	 * @param document a message
	 * @param id the address of a receiver
	 * @return the status of the message when it is a response addressed to id, else null
	 * @throws ParserConfigurationException never: kept for the callers
	 */
	public static String checkResponse(Document document, String id) throws ParserConfigurationException {
		if (isResponse(document) && id.equals(getAttribute(document, TO))) {
			return getResponseStatus(document);
		}
		return null;
	}

	/**
	 * @param document a message
	 * @return the filter it is for or from, or null
	 */
	public static String getFilterId(Document document) {
		return getAttribute(document, FILTER_ID);
	}

	/**
	 * @param document a message
	 * @return its message id, or null
	 */
	public static String getMessageId(Document document) {
		return getAttribute(document, MESSAGE_ID);
	}

	/**
	 * @param document a message
	 * @return the action when it is a request, else null
	 */
	public static String getRequestAction(Document document) {
		return REQUEST.equals(document.getDocumentElement().getNodeName()) ? getAttribute(document, ACTION) : null;
	}

	/**
	 * @param document a message
	 * @return the address of its sender, or null
	 */
	public static String getFromAddress(Document document) {
		return getAttribute(document, FROM);
	}

	private static String getAttribute(Document document, String name) {
		Element root = document.getDocumentElement();
		return root.hasAttribute(name) ? root.getAttribute(name) : null;
	}
}
