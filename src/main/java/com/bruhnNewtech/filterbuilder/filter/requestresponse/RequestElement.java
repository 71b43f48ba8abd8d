package com.bruhnNewtech.filterbuilder.filter.requestresponse;

import com.bruhnNewtech.filterbuilder.filter.FilterEvent;
import com.bruhnNewtech.filterbuilder.filter.RequestResponseUtility;

import java.util.concurrent.ScheduledFuture;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A pending request of the RequestResponseQueue. A request with an original message id was sent
 * on behalf of another request: it is forwarded, and its response answers the original sender.
 */
public class RequestElement {

	private final String originalMessageId;
	private final String originalFilterId;
	private final Document request;
	private final RequestHandler handler;
	private ScheduledFuture<?> timeout = null;

	RequestElement(String originalMessageId, String originalFilterId, Document request, RequestHandler handler) {
		this.originalMessageId = originalMessageId;
		this.originalFilterId = originalFilterId;
		this.request = request;
		this.handler = handler;
	}

	/**
	 * @return the action of the request
	 */
	public String getAction() {
		return RequestResponseUtility.getRequestAction(request);
	}

	/**
	 * @return true when it was sent on behalf of another request
	 */
	public boolean isAForwardedRequest() {
		return null != originalMessageId;
	}

	/**
	 * Answer the original request of a forwarded one.
	 *
	 * @param filterId the id of the filter that answers
	 * @param status the status, such as OK or ERROR
	 * @param payload what the response carries, or null
	 * @return a response to the original sender, with the original message id
	 */
	public FilterEvent createResponse(String filterId, String status, Node payload) {
		Document original;
		try {
			original = RequestResponseUtility.createRequest(originalFilterId, filterId, getAction(), filterId);
			original.getDocumentElement().setAttribute("messageId", originalMessageId);
			Document response = RequestResponseUtility.createResponse(original, status);
			if (null != payload) {
				response.getDocumentElement().appendChild(response.importNode(payload, true));
			}
			return new FilterEvent(response);
		} catch (ParserConfigurationException e) {
			throw new IllegalStateException(e);
		}
	}

	RequestHandler getHandler() {
		return handler;
	}

	Element getRequestRoot() {
		return request.getDocumentElement();
	}

	void setTimeout(ScheduledFuture<?> timeout) {
		this.timeout = timeout;
	}

	ScheduledFuture<?> getTimeout() {
		return timeout;
	}
}
