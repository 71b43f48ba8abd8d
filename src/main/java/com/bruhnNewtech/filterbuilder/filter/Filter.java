package com.bruhnNewtech.filterbuilder.filter;

import com.bruhnNewtech.commons.logging.BNLogger;
import com.bruhnNewtech.commons.logging.BNLoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Node;

/**
 * A filter: it gets events from its neighbours and dispatches events to them through pipes.
 */
public abstract class Filter implements Linkable, Configurable {

	private static final BNLogger logger = BNLoggerFactory.getLogger(Filter.class);

	/** The id of the filter. */
	protected String filterId = null;

	/** The pipes to the next neighbours by their ids, in the order they were added. */
	protected Map<String, Pipe> nextPipes = Collections.synchronizedMap(new LinkedHashMap<String, Pipe>());

	/** The pipes to the previous neighbours by their ids, in the order they were added. */
	protected Map<String, Pipe> previousPipes = Collections.synchronizedMap(new LinkedHashMap<String, Pipe>());

	/**
	 * A filter that gets its id in configure.
	 */
	public Filter() {
	}

	/**
	 * @param id the id of the filter
	 */
	public Filter(String id) {
		filterId = id;
	}

	/** {@inheritDoc} */
	public String getId() {
		return filterId;
	}

	/** {@inheritDoc} */
	public void configure(String id, Node config) {
		filterId = id;
	}

	/** {@inheritDoc} */
	public void addNext(String id, Pipe pipe) {
		if (null == pipe) {
			throw new NullPointerException("Filter " + filterId + ": no pipe to add");
		}
		nextPipes.put(id, pipe);
	}

	/** {@inheritDoc} */
	public void addPrevious(String id, Pipe pipe) {
		if (null == pipe) {
			throw new NullPointerException("Filter " + filterId + ": no pipe to add");
		}
		previousPipes.put(id, pipe);
	}

	/** {@inheritDoc} */
	public void removeNext(Pipe pipe) {
		if (nextPipes.values().remove(pipe)) {
			pipeRemoved();
		}
	}

	/** {@inheritDoc} */
	public void removePrevious(Pipe pipe) {
		if (previousPipes.values().remove(pipe)) {
			pipeRemoved();
		}
	}

	/**
	 * Called when a pipe has been removed; a filter frees what it holds when its last pipe is gone.
	 */
	protected void pipeRemoved() {
	}

	/**
	 * Called when a subscriber wants the broadcasts of this filter.
	 *
	 * @param subscriberId the address of the subscriber
	 */
	public void subscriberAdded(String subscriberId) {
		if (logger.isDebugEnabled()) {
			logger.debug("Filter " + filterId + ": subscriber " + subscriberId + " added");
		}
	}

	/**
	 * Called when a subscriber no longer wants the broadcasts of this filter.
	 *
	 * @param subscriberId the address of the subscriber
	 */
	public void subscriberRemoved(String subscriberId) {
		if (logger.isDebugEnabled()) {
			logger.debug("Filter " + filterId + ": subscriber " + subscriberId + " removed");
		}
	}

	/**
	 * Send an event to every next neighbour.
	 *
	 * @param event the event
	 * @throws PipeException when a pipe fails
	 */
	protected void dispatchNext(FilterEvent event) throws PipeException {
		dispatchNext(event, false);
	}

	/**
	 * Send an event to every next neighbour.
	 *
	 * @param event the event
	 * @param strict whether a missing next neighbour is an error
	 * @throws PipeException when strict and there is no next neighbour, or a pipe fails
	 */
	protected void dispatchNext(FilterEvent event, boolean strict) throws PipeException {
		dispatchAll(nextPipes, event, strict);
	}

	/**
	 * Send an event to every previous neighbour.
	 *
	 * @param event the event
	 * @throws PipeException when a pipe fails
	 */
	protected void dispatchPrevious(FilterEvent event) throws PipeException {
		dispatchPrevious(event, false);
	}

	/**
	 * Send an event to every previous neighbour.
	 *
	 * @param event the event
	 * @param strict whether a missing previous neighbour is an error
	 * @throws PipeException when strict and there is no previous neighbour, or a pipe fails
	 */
	protected void dispatchPrevious(FilterEvent event, boolean strict) throws PipeException {
		dispatchAll(previousPipes, event, strict);
	}

	/**
	 * Send an event to the previous neighbour with the given id.
	 *
	 * @param receiver the id of the neighbour
	 * @param event the event
	 * @param strict whether a missing neighbour is an error
	 * @throws PipeException when strict and there is no such neighbour, or the pipe fails
	 */
	protected void dispatchPrevious(String receiver, FilterEvent event, boolean strict) throws PipeException {
		dispatchTo(previousPipes.get(receiver), receiver, event, strict);
	}

	/**
	 * Send an event to the neighbour, next or previous, with the given id.
	 *
	 * @param receiver the id of the neighbour
	 * @param event the event
	 * @param strict whether a missing neighbour is an error
	 * @throws PipeException when strict and there is no such neighbour, or the pipe fails
	 */
	protected void dispatch(String receiver, FilterEvent event, boolean strict) throws PipeException {
		Pipe pipe = nextPipes.get(receiver);
		if (null == pipe) {
			pipe = previousPipes.get(receiver);
		}
		dispatchTo(pipe, receiver, event, strict);
	}

	private void dispatchTo(Pipe pipe, String receiver, FilterEvent event, boolean strict) throws PipeException {
		if (null != pipe) {
			pipe.in(this, event);
		} else if (strict) {
			throw new PipeException("Filter " + filterId + ": no pipe to " + receiver);
		}
	}

	private void dispatchAll(Map<String, Pipe> pipes, FilterEvent event, boolean strict) throws PipeException {
		List<Pipe> targets;
		synchronized (pipes) {
			targets = new ArrayList<Pipe>(pipes.values());
		}
		if (targets.isEmpty() && strict) {
			throw new PipeException("Filter " + filterId + ": no pipe to dispatch to");
		}
		for (Pipe pipe : targets) {
			pipe.in(this, event);
		}
	}
}
