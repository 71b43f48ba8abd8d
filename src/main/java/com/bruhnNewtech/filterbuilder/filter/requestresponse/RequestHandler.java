package com.bruhnNewtech.filterbuilder.filter.requestresponse;

/**
 * The sender of requests kept in the RequestResponseQueue, told of those that time out.
 */
public interface RequestHandler {

	/**
	 * Called when no response came in time; the request has left the queue.
	 *
	 * @param request the request
	 */
	void requestTimedOut(RequestElement request);
}
