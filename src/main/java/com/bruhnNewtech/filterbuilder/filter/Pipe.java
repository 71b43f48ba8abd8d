package com.bruhnNewtech.filterbuilder.filter;

import org.w3c.dom.Node;

/**
 * A pipe links a previous linkable to a next one and delivers what one end sends to the other end.
 */
public abstract class Pipe implements Configurable {

	/** The id of the pipe, or null. */
	protected String pipeId = null;

	/**
	 * Keep the id of the pipe.
	 *
	 * @param id the id
	 * @param config the Config element, or null
	 */
	public void configure(String id, Node config) {
		pipeId = id;
	}

	/**
	 * Send an event into the pipe.
	 *
	 * @param source the end that sends
	 * @param event the event
	 * @throws PipeException when it can't be delivered
	 */
	public abstract void in(Linkable source, FilterEvent event) throws PipeException;

	/**
	 * Deliver an event to the end that did not send it.
	 *
	 * @param source the end that sent it
	 * @param event the event
	 * @throws PipeException when the source is not an end of this pipe
	 */
	public abstract void out(Linkable source, FilterEvent event) throws PipeException;

	/**
	 * Remove the pipe from both its ends.
	 *
	 * @throws PipeException when it can't be closed
	 */
	public abstract void close() throws PipeException;

	/**
	 * Link the two ends.
	 *
	 * @param previous the previous end
	 * @param next the next end
	 * @return false when the pipe was linked already
	 * @throws PipeException when they can't be linked
	 */
	public abstract boolean setLinkables(Linkable previous, Linkable next) throws PipeException;

	/**
	 * @return the next end
	 * @throws PipeException when it can't be had
	 */
	public abstract Linkable getNextLinkable() throws PipeException;

	/**
	 * @return the previous end
	 * @throws PipeException when it can't be had
	 */
	public abstract Linkable getPreviousLinkable() throws PipeException;
}
