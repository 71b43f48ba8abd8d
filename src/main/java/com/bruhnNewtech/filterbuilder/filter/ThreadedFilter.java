package com.bruhnNewtech.filterbuilder.filter;

import com.bruhnNewtech.commons.logging.BNLogger;
import com.bruhnNewtech.commons.logging.BNLoggerFactory;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * A filter that handles its events on a thread of its own, in the order they came. The thread
 * ends when the last pipe of the filter is removed.
 */
public abstract class ThreadedFilter extends Filter {

	private static final BNLogger logger = BNLoggerFactory.getLogger(ThreadedFilter.class);

	/** Which way an event goes on. */
	public enum Direction {
		/** Towards the next neighbours: it came from a previous one. */
		NEXT,
		/** Towards the previous neighbours: it came from a next one. */
		PREVIOUS
	}

	/**
	 * An event waiting in the queue of the filter.
	 */
	public static final class QueueElement {

		private final Direction direction;
		private final FilterEvent event;
		/**
		 * Taken when the event is queued, not when it is handled.
		 */
		private final long timeStamp = System.currentTimeMillis();

		QueueElement(Direction direction, FilterEvent event) {
			this.direction = direction;
			this.event = event;
		}

		/**
		 * @return which way the event goes on
		 */
		public Direction getDirection() {
			return direction;
		}

		/**
		 * @return the event
		 */
		public FilterEvent getEvent() {
			return event;
		}

		/**
		 * @return when it was queued, in milliseconds
		 */
		public long getTimeStamp() {
			return timeStamp;
		}
	}

	/**
	 * Unbounded, so fromNext and fromPrevious never block the sender.
	 */
	private final BlockingQueue<QueueElement> queue = new LinkedBlockingQueue<QueueElement>();

	/**
	 * Make the filter and start its thread.
	 *
	 * @param id the id of the filter
	 */
	public ThreadedFilter(String id) {
		super(id);
		Thread thread = new Thread(new Runnable() {
			public void run() {
				processQueue();
			}
		}, "ThreadedFilter " + id);
		thread.setDaemon(true);
		thread.start();
	}

	private void processQueue() {
		try {
			QueueElement element = queue.take();
			// A null direction is the stop marker of pipeRemoved; events queued before it are
			// still handled.
			while (null != element.getDirection()) {
				try {
					processEvent(element);
				} catch (RuntimeException e) {
					logger.error("ThreadedFilter " + filterId + ": event not handled", e);
				}
				element = queue.take();
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		// Runs after the stop marker or an interrupt.
		cleanUp();
	}

	/** {@inheritDoc} */
	public void fromNext(FilterEvent event) {
		// An event from a next neighbour goes on previous-ward.
		queue.add(new QueueElement(Direction.PREVIOUS, event));
	}

	/** {@inheritDoc} */
	public void fromPrevious(FilterEvent event) {
		queue.add(new QueueElement(Direction.NEXT, event));
	}

	/** Ends the thread when the last pipe is gone. */
	protected void pipeRemoved() {
		if (nextPipes.isEmpty() && previousPipes.isEmpty()) {
			queue.add(new QueueElement(null, null));
		}
	}

	/**
	 * Handle an event, on the thread of the filter.
	 *
	 * @param element the event and which way it goes on
	 */
	protected abstract void processEvent(QueueElement element);

	/**
	 * Free what the filter holds, on its thread, when it ends.
	 */
	protected abstract void cleanUp();
}
