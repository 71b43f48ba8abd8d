/*
 * Acts as the far end of the chain. It answers the two respond actions with an OK or ERROR
 * response, sent through dispatchNext back to TestFilter1, and drops every other event.
 */
package test.bruhnNewtech.filterbuilder.filter.requestresponse;

import com.bruhnNewtech.filterbuilder.filter.Filter;
import com.bruhnNewtech.filterbuilder.filter.FilterEvent;
import com.bruhnNewtech.filterbuilder.filter.PipeException;
import com.bruhnNewtech.filterbuilder.filter.RequestResponseUtility;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;

/**
 * This is filter that is attached to the first filter.
 * It is the second filter in the test setup.
 * 
 *
 */
public class TestFilter2 extends Filter {

	private static final String RESPOND_OK_ACTION = "Respond OK";
	private static final String RESPOND_ERROR_ACTION = "Respond ERROR";

	public TestFilter2() {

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
		// Any other action, or an event with no action, leaves respond false, so nothing is sent
		// and the forwarded request in TestFilter1 can only time out.
		action = RequestResponseUtility.getRequestAction(event.getEventData());
		if (null != action) {
			if (RESPOND_OK_ACTION.equals(action)) {
				status = "OK";
				respond = true;
			} else if (RESPOND_ERROR_ACTION.equals(action)) {
				status = "ERROR";
				respond = true;
			}
			if (respond) {
				try {
					// The response is built from the incoming request so that TestFilter1 can
					// match it, by message id, to the request it queued when forwarding.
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
		}

	}

	/**
	 * @see com.bruhnNewtech.filterbuilder.filter.Filter#fromPrevious(com.bruhnNewtech.filterbuilder.filter.FilterEvent)
	 */
	@Override
	public void fromPrevious(FilterEvent event) {
		// we don't get these i.e. this is he last one in line.
	}
}
