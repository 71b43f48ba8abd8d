package com.bruhnNewtech.filterbuilder.filter;

/**
 * Something that pipes link: a filter. Its next neighbours are towards the output end, its
 * previous neighbours towards the sources.
 */
public interface Linkable {

	/**
	 * @return the id of this linkable
	 */
	String getId();

	/**
	 * Add a pipe to a next neighbour.
	 *
	 * @param id the id of the neighbour
	 * @param pipe the pipe that leads to it
	 */
	void addNext(String id, Pipe pipe);

	/**
	 * Add a pipe to a previous neighbour.
	 *
	 * @param id the id of the neighbour
	 * @param pipe the pipe that leads to it
	 */
	void addPrevious(String id, Pipe pipe);

	/**
	 * Remove a pipe to a next neighbour.
	 *
	 * @param pipe the pipe
	 */
	void removeNext(Pipe pipe);

	/**
	 * Remove a pipe to a previous neighbour.
	 *
	 * @param pipe the pipe
	 */
	void removePrevious(Pipe pipe);

	/**
	 * Receive an event from a next neighbour.
	 *
	 * @param event the event
	 */
	void fromNext(FilterEvent event);

	/**
	 * Receive an event from a previous neighbour.
	 *
	 * @param event the event
	 */
	void fromPrevious(FilterEvent event);
}
