package com.bruhnNewtech.filterbuilder.filter.requestresponse;

import com.bruhnNewtech.commons.logging.BNLogger;
import com.bruhnNewtech.commons.logging.BNLoggerFactory;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.w3c.dom.Document;

/**
 * The pending requests of the filters, by message id, until their response comes or they time out.
 */
public final class RequestResponseQueue {

	private static final BNLogger logger = BNLoggerFactory.getLogger(RequestResponseQueue.class);

	private static final RequestResponseQueue instance = new RequestResponseQueue();

	private final Map<String, RequestElement> requests = new ConcurrentHashMap<String, RequestElement>();

	/**
	 * A daemon thread, so pending timeouts never keep the JVM from exiting. With one thread,
	 * timeouts run one after another, so a slow requestTimedOut delays the rest.
	 */
	private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(runnable -> {
		Thread thread = new Thread(runnable, "RequestResponseQueue timeouts");
		thread.setDaemon(true);
		return thread;
	});

	private RequestResponseQueue() {
	}

	/**
	 * @return the queue
	 */
	public static RequestResponseQueue getInstance() {
		return instance;
	}

	/**
	 * Give a request a new message id and keep it until its response comes or it times out, when
	 * the handler is told.
	 *
	 * @param originalMessageId the message id of the request it is sent on behalf of, or null
	 * @param originalFilterId the sender of that request, or null
	 * @param request the request
	 * @param timeoutMs how long to wait for the response, in milliseconds
	 * @param handler the sender of the request
	 */
	public void addRequest(String originalMessageId, String originalFilterId, Document request, long timeoutMs,
		RequestHandler handler) {
		final String messageId = UUID.randomUUID().toString();
		RequestElement element = new RequestElement(originalMessageId, originalFilterId, request, handler);
		// The id goes on the request root before the element is stored, so the response can carry
		// it back to removeRequest.
		element.getRequestRoot().setAttribute("messageId", messageId);
		// Stored before the timeout is scheduled, so even a timeout of zero finds the element in
		// the map.
		requests.put(messageId, element);
		element.setTimeout(timer.schedule(() -> {
			// Whichever of this task and removeRequest removes the entry first wins, so the
			// handler is told at most once and never after the response was taken.
			RequestElement timedOut = requests.remove(messageId);
			if (null != timedOut) {
				timedOut.getHandler().requestTimedOut(timedOut);
			}
		}, timeoutMs, TimeUnit.MILLISECONDS));
	}

	/**
	 * @param messageId the message id of a request
	 * @return the request, now out of the queue, or null when it is not there
	 */
	public RequestElement removeRequest(String messageId) {
		// ConcurrentHashMap rejects null keys, so a null id returns null instead.
		RequestElement element = (null == messageId) ? null : requests.remove(messageId);
		if (null != element) {
			// Without interrupting, a timeout already running goes on, finds the entry gone and
			// does nothing.
			element.getTimeout().cancel(false);
		}
		return element;
	}

	/**
	 * Log the pending requests, at debug level.
	 *
	 * @param title what the dump is about
	 */
	public void dumpQueue(String title) {
		if (logger.isDebugEnabled()) {
			StringBuilder dump = new StringBuilder(title).append(": ").append(requests.size()).append(" requests");
			// Iteration is weakly consistent, so the listed entries may differ from the count
			// above while requests come and go.
			for (Map.Entry<String, RequestElement> entry : requests.entrySet()) {
				dump.append("\n  ").append(entry.getKey()).append(' ').append(entry.getValue().getAction());
			}
			logger.debug(dump.toString());
		}
	}
}
