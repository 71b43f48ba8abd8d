/*
 * Drives request/response round trips through a chain of two filters and checks the result seen by
 * the filter that sent the request. Each test wires TestFilter1 and TestFilter2 behind this class
 * and clears the shared status. It then sends a request whose action tells TestFilter1 how to
 * react, and polls until a response status or a timeout message appears. Responses arrive through
 * fromPrevious and timeouts through requestTimedOut, possibly on other threads, so both results
 * live in two fields guarded by this object's monitor. The action strings must match the ones
 * TestFilter1 and TestFilter2 compare against.
 */
package test.bruhnNewtech.filterbuilder.filter.requestresponse;

import com.bruhnNewtech.commons.util.StringUtil;
import com.bruhnNewtech.filterbuilder.filter.Filter;
import com.bruhnNewtech.filterbuilder.filter.FilterEvent;
import com.bruhnNewtech.filterbuilder.filter.PipeException;
import com.bruhnNewtech.filterbuilder.filter.RequestResponseUtility;
import com.bruhnNewtech.filterbuilder.filter.SimplePipe;
import com.bruhnNewtech.filterbuilder.filter.requestresponse.RequestElement;
import com.bruhnNewtech.filterbuilder.filter.requestresponse.RequestHandler;
import com.bruhnNewtech.filterbuilder.filter.requestresponse.RequestResponseQueue;
import com.bruhnNewtech.testutils.DocumentTestUtil;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.ParserConfigurationException;

import org.junit.Assert;
import org.junit.Test;
import org.w3c.dom.Document;

/**
 * Test case for RequestResponseQueue.
 * 
 * 
 */
public class RequestResponseQueueTest extends Filter implements RequestHandler {

	/**
	 * Flags passed to waitForResponse to choose what it polls for: false waits for a response
	 * status, true waits for a timeout message.
	 */
	private static final boolean RESPONSECHECK = false;
	private static final boolean TIMEOUTCHECK = true;

	/**
	 * Action names that steer TestFilter1; an action it does not recognise, such as
	 * NO_RESPONSE_ACTION, gets no reply and so can only end in a timeout.
	 */
	private static final String RESPOND_OK_ACTION = "Respond OK";
	private static final String RESPOND_ERROR_ACTION = "Respond ERROR";
	private static final String NO_RESPONSE_ACTION = "NoResponse";
	private static final String FORWARD_OK_ACTION = "Forward OK";
	private static final String FORWARD_ERROR_ACTION = "Forward ERROR";

	private static final String TOFILTER = "Prev";
	
	/**
	 * Empty means nothing has been received yet; isResponseReceived and isTimeoutReceived treat
	 * null or empty as unset, which is why the clear methods reset to empty before a test sends
	 * its request.
	 */
	private String responseStatus = "";
	private String timeOutMessage = "";
	private TestFilter1 filter1 = null;
	
	/**
	 * Defualt constructor.
	 * 
	 */
	public RequestResponseQueueTest() {
		filterId = "RequestResponseQueueTest";
	}
	
	private void createFilter() {
		// JUnit 4 makes a new instance for each test method, so this guard builds the chain once
		// per test; filter2 is piped behind filter1, and filter1 is piped to this filter.
		if (null == filter1) {
			filter1 = new TestFilter1();
			new SimplePipe(filter1, this);
			TestFilter2 filter2 = new TestFilter2();
			new SimplePipe(filter2, filter1);
		}
	}
	
	private void debugDump(Document doc) {
		String debugDump = DocumentTestUtil.asDocString(doc);
		System.out.println(debugDump);
	}
	
	/**
	 * Polls once a second, starting after one second, and shuts the executor down once the chosen
	 * result is set, which makes awaitTermination return true; if the timeout in seconds passes
	 * first, or the wait is interrupted, the result is false, e.g. a timeout of 10 allows about
	 * ten polls.
	 */
	private boolean waitForResponse(long timeout, final boolean timeOutCheck) {
		final ScheduledThreadPoolExecutor scheduledExecutor = new ScheduledThreadPoolExecutor(1);
		scheduledExecutor.scheduleAtFixedRate(new Runnable() {
			
			@Override
			public void run() {
				if (timeOutCheck) {
					if (isTimeoutReceived()) {
						scheduledExecutor.shutdown();
					}
				} else {
					// Checking one up from this.
					if (isResponseReceived()) {
						scheduledExecutor.shutdown();
					}
				}
			}
		}, 1, 1, TimeUnit.SECONDS);
		boolean terminated = false;
		try {
			terminated = scheduledExecutor.awaitTermination(timeout, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
		
		}
		// Needed when the condition never came true: otherwise the periodic polling task would
		// keep running after the method returns.
		scheduledExecutor.shutdownNow();
		return terminated;
	}
	
	private void dispatchRequest(String action) {
		Document requestDoc = null;
		
		try {
			// The request goes from this filter to TOFILTER and carries the action that
			// TestFilter1 reads in fromNext.
			requestDoc = RequestResponseUtility.createRequest(filterId, TOFILTER, action, TOFILTER);
			debugDump(requestDoc);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
		FilterEvent requestEvent = new FilterEvent(requestDoc);
		// The request is queued before it is dispatched, so a response that comes back during
		// dispatchPrevious can already be matched by its message id; unlike
		// TestFilter1.forwardRequest, no original message id or sender is passed.
		RequestResponseQueue.getInstance().addRequest(null, null, requestDoc, 5000L, this);
		try {
			dispatchPrevious(requestEvent);
		} catch (PipeException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * General test that  if all OK, we get response.
	 * 
	 * 
	 */
	@Test
	public void okTest() {
		createFilter();
		clearResponseStatus();
		dispatchRequest(RESPOND_OK_ACTION);
		Assert.assertTrue("Response not received", waitForResponse(10, RESPONSECHECK));
		String status = getResponseStatus();
		Assert.assertEquals("Satus not OK", status,"OK");
	}
	
	/**
	 * General test that on an error we get an error response.
	 * 
	 * 
	 */
	@Test
	public void errorTest() {
		createFilter();
		clearResponseStatus();
		dispatchRequest(RESPOND_ERROR_ACTION);
		Assert.assertTrue("Response not received", waitForResponse(10, RESPONSECHECK));
		String status = getResponseStatus();
		Assert.assertEquals("Satus not ERROR", status,"ERROR");
	}
	
	/**
	 * Test timeout handing that if response isn't recieved we get a timeout.
	 * 
	 * 
	 */
	@Test
	public void timeoutTest() {
		createFilter();
		clearResponseStatus();
		clearTimeoutMessage();
		dispatchRequest(NO_RESPONSE_ACTION);
		// The first wait must run out after five seconds with no response, because TestFilter1
		// sends nothing for NO_RESPONSE_ACTION; the second waits up to 30 seconds for the queue to
		// call requestTimedOut.
		Assert.assertFalse("Response received", waitForResponse(5, RESPONSECHECK));
		Assert.assertTrue("Timeout not received", waitForResponse(30, TIMEOUTCHECK));
		String message = getTimeoutMessage();
		// requestTimedOut stores the action of the expired request, so the message must equal the
		// action that was sent.
		Assert.assertEquals("Satus not ERROR", message, NO_RESPONSE_ACTION);
	}
	
	/**
	 * Test filter that forwards request receives the response and forwards it on.
	 * 
	 * 
	 */
	@Test
	public void forwardOkTest() {
		createFilter();
		clearResponseStatus();
		dispatchRequest(FORWARD_OK_ACTION);
		Assert.assertTrue("Response not received", waitForResponse(10, RESPONSECHECK));
		String status = getResponseStatus();
		Assert.assertEquals("Satus not OK", status,"OK");
	}
	
	/**
	 * Every accessor synchronises on this, because the polling task in waitForResponse reads these
	 * fields on its executor thread while responses and timeouts may set them from other threads.
	 */
	private void setResponseStatus(String status) {
		synchronized (this) {
			responseStatus = status;
		}
	}
	
	private String getResponseStatus() {
		synchronized (this) {
			return responseStatus;
		}
	}

	private boolean isResponseReceived() {
		synchronized (this) {
			return !StringUtil.isNullOrEmpty(responseStatus);
		}
	}
	
	private void clearResponseStatus() {
		synchronized (this) {
			responseStatus = "";
		}
	}
	
	private void setTimeoutMessage(String message) {
		synchronized (this) {
			timeOutMessage = message;
		}
	}
	
	private String getTimeoutMessage() {
		synchronized (this) {
			return timeOutMessage;
		}
	}

	private boolean isTimeoutReceived() {
		synchronized (this) {
			return !StringUtil.isNullOrEmpty(timeOutMessage);
		}
	}
	
	private void clearTimeoutMessage() {
		synchronized (this) {
			timeOutMessage = "";
		}
	}
	
	/**
	 * Nothing is connected after this filter.
	 * 
	 * @see com.bruhnNewtech.filterbuilder.filter.Filter#fromNext(com.bruhnNewtech.filterbuilder.filter.FilterEvent)
	 */
	@Override
	public void fromNext(FilterEvent event) {
		// Do nothing.
		
	}

	/**
	 * @see com.bruhnNewtech.filterbuilder.filter.Filter#fromPrevious(com.bruhnNewtech.filterbuilder.filter.FilterEvent)
	 */
	@Override
	public void fromPrevious(FilterEvent event) {
		if (null != event) {
			debugDump(event.getEventData());
			try {
				if (RequestResponseUtility.isResponse(event.getEventData())) {
					// checkResponse gives a status only for a response meant for this filter; any
					// other event is ignored here.
					String status = RequestResponseUtility.checkResponse(event.getEventData(), filterId);
					if (null != status) {
						String messageId = RequestResponseUtility.getMessageId(event.getEventData());
						RequestResponseQueue.getInstance().dumpQueue("In Test from prev, before");
						// A status is recorded only when the message id is still queued; if the
						// request was already removed, for example by a timeout, the late response
						// is dropped.
						RequestElement request = RequestResponseQueue.getInstance().removeRequest(messageId);
						if (null != request) {
							setResponseStatus(status);
						}
					}
				}
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Called if request times out.
	 * 
	 * @see com.bruhnNewtech.filterbuilder.filter.requestresponse.RequestHandler#requestTimedOut(com.bruhnNewtech.filterbuilder.filter.requestresponse.RequestElement)
	 */
	@Override
	public void requestTimedOut(RequestElement request) {
		// Stores the action of the expired request, which waitForResponse in TIMEOUTCHECK mode
		// detects as a non-empty message.
		if (null != request) {
			setTimeoutMessage(request.getAction());
		}
		
	}
	
}
