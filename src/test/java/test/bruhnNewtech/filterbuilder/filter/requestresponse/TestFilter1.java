/*
 * Sits between the test filter and TestFilter2 and either answers or forwards each request
 * according to its action. Requests arrive in fromNext. The respond actions are answered at once
 * with OK or ERROR through dispatchNext. The forward actions send a new respond request on through
 * dispatchPrevious and queue it together with the original message id and sender. The matching
 * response comes back in fromPrevious, where the queued element builds the reply to the original
 * request; if it times out instead, requestTimedOut sends ERROR. Events that are not requests, or
 * responses meant for others, are passed on unchanged.
 */
package test.bruhnNewtech.filterbuilder.filter.requestresponse;

import com.bruhnNewtech.filterbuilder.filter.Filter;
import com.bruhnNewtech.filterbuilder.filter.FilterEvent;
import com.bruhnNewtech.filterbuilder.filter.PipeException;
import com.bruhnNewtech.filterbuilder.filter.RequestResponseUtility;
import com.bruhnNewtech.filterbuilder.filter.requestresponse.RequestElement;
import com.bruhnNewtech.filterbuilder.filter.requestresponse.RequestHandler;
import com.bruhnNewtech.filterbuilder.filter.requestresponse.RequestResponseQueue;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;

/**
 * This is the filter we will test with first the one connected to us.
 * 
 *
 */
public class TestFilter1 extends Filter implements RequestHandler {

	private static final String RESPOND_OK_ACTION = "Respond OK";
	private static final String RESPOND_ERROR_ACTION = "Respond ERROR";
	private static final String FORWARD_OK_ACTION = "Forward OK";
	private static final String FORWARD_ERROR_ACTION = "Forward ERROR";

	public TestFilter1() {
		filterId = "Filter1";
	}
	
	/**
	 * Builds a fresh request from this filter with the given action and queues it with the id and
	 * sender of the request being forwarded, so the queued element can later answer that request
	 * in fromPrevious or requestTimedOut.
	 */
	private void forwardRequest(String originalMessageId,String originalFilterId, String action) {
		Document requestDoc = null;
		try {
			requestDoc = RequestResponseUtility.createRequest(filterId, "Previous", action, "Previous");
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
		FilterEvent requestEvent = new FilterEvent(requestDoc);
		RequestResponseQueue.getInstance().addRequest(originalMessageId, originalFilterId, requestDoc, 5000L, this);
		try {
			dispatchPrevious(requestEvent);
		} catch (PipeException e) {
			e.printStackTrace();
		}
	}
	/**
	 * @see com.bruhnNewtech.filterbuilder.filter.Filter#fromNext(com.bruhnNewtech.filterbuilder.filter.FilterEvent)
	 */
	@Override
	public void fromNext(FilterEvent event) {
		String action = null;
		String status = "";
		Document responseDoc = null;
		boolean respond = false;
		// A null action means the event is not a request, so the else branch below passes it on
		// unchanged.
		action = RequestResponseUtility.getRequestAction(event.getEventData());
		if (null != action) {
			String originalMessageId = RequestResponseUtility.getMessageId(event.getEventData());
			String originalFilterId = RequestResponseUtility.getFromAddress(event.getEventData());
			if (RESPOND_OK_ACTION.equals(action)) {
				status = "OK";
				respond = true;
			} else if (RESPOND_ERROR_ACTION.equals(action)) {
				status = "ERROR";
				respond = true;
			} else if (FORWARD_OK_ACTION.equals(action)) {
				// Forwarding sends no reply now, because the reply comes from fromPrevious or
				// requestTimedOut; an action matching none of these branches, such as NoResponse,
				// also leaves respond false and is never answered.
				respond = false;
				forwardRequest(originalMessageId, originalFilterId, RESPOND_OK_ACTION);
			} else if (FORWARD_ERROR_ACTION.equals(action)) {
				respond = false;
				forwardRequest(originalMessageId, originalFilterId, RESPOND_ERROR_ACTION);
			}
			RequestResponseQueue.getInstance().dumpQueue("After forward");
			if (respond) {
				try {
					// The response is built from the incoming request itself; e.g. Respond OK
					// yields a response with status OK, sent back through dispatchNext.
					responseDoc = RequestResponseUtility.createResponse(event.getEventData(), status);
				} catch (ParserConfigurationException e) {
					e.printStackTrace();
				}
				if (null != responseDoc) {
					FilterEvent responseEvent = new FilterEvent(responseDoc);
					try {
						dispatchNext(responseEvent);
					} catch (PipeException e) {
						e.printStackTrace();
					}
				}
			}
		} else {
			try {
				dispatchPrevious(event);
			} catch (PipeException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * @see com.bruhnNewtech.filterbuilder.filter.Filter#fromPrevious(com.bruhnNewtech.filterbuilder.filter.FilterEvent)
	 */
	@Override
	public void fromPrevious(FilterEvent event) {
		boolean handledByThisFilter = false;
		try {
			if (RequestResponseUtility.isResponse(event.getEventData())) {
				// A non-null status means the response is addressed to this filter and is consumed
				// here; any other event is forwarded by the handledByThisFilter check below.
				String status = RequestResponseUtility.checkResponse(event.getEventData(), filterId);
				if (null != status) {
					RequestResponseQueue.getInstance().dumpQueue("In from prev, before");
					handledByThisFilter = true;
					String messageId = RequestResponseUtility.getMessageId(event.getEventData());
					RequestElement request = RequestResponseQueue.getInstance().removeRequest(messageId);
					RequestResponseQueue.getInstance().dumpQueue("In from prev, after");
					if (null != request) {
						// Only a forwarded request gets a reply, which the queued element builds
						// for the request it was forwarded for; a response whose request is no
						// longer queued is consumed and dropped.
						if (request.isAForwardedRequest()) {
							// create response and pass on.
							FilterEvent responseEvent = request.createResponse(filterId, status, null);
							try {
								dispatchNext(responseEvent);
							} catch (PipeException e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
			if (!handledByThisFilter) {
				try {
					dispatchNext(event);
				} catch (PipeException e) {
					e.printStackTrace();
				}
			}
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
	}
	/**
	 * A forwarded request that expires is answered with ERROR, so the request it was forwarded for
	 * still gets a response.
	 */
	@Override
	public void requestTimedOut(RequestElement request) {
		if (null != request) {
			if (request.isAForwardedRequest()) {
				// create response and pass on.
				FilterEvent event = request.createResponse(filterId, "ERROR", null);
				try {
					dispatchNext(event);
				} catch (PipeException e) {
					e.printStackTrace();
				}
			}
			
		}
		
	}
}
