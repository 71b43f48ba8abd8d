package com.bruhnNewtech.filterbuilder.filter;

/**
 * A pipe that delivers each event at once, on the sender's thread.
 */
public class SimplePipe extends Pipe {

	private Linkable previousLinkable = null;
	private Linkable nextLinkable = null;

	/**
	 * A pipe to be linked with setLinkables.
	 */
	public SimplePipe() {
	}

	/**
	 * A pipe that makes next a next neighbour of previous.
	 *
	 * @param previous the previous end
	 * @param next the next end
	 */
	public SimplePipe(Linkable previous, Linkable next) {
		link(previous, next);
	}

	private void link(Linkable previous, Linkable next) {
		previousLinkable = previous;
		nextLinkable = next;
		previous.addNext(next.getId(), this);
		next.addPrevious(previous.getId(), this);
	}

	/** {@inheritDoc} */
	public void in(Linkable source, FilterEvent event) throws PipeException {
		// Delivery is direct: in and out do the same.
		out(source, event);
	}

	/** {@inheritDoc} */
	public void out(Linkable source, FilterEvent event) throws PipeException {
		// The ends are read once, so a concurrent close can't null them between the check and the
		// call. The identity of the source picks the direction; any other source is rejected.
		Linkable previous = previousLinkable;
		Linkable next = nextLinkable;
		if ((null != previous) && (null != next) && (source == previous)) {
			next.fromPrevious(event);
		} else if ((null != previous) && (null != next) && (source == next)) {
			previous.fromNext(event);
		} else {
			throw new PipeException("Pipe " + pipeId + ": unknown source");
		}
	}

	/** {@inheritDoc} */
	public synchronized void close() throws PipeException {
		// The ends are cleared before the neighbours are told, so a second close does nothing.
		Linkable previous = previousLinkable;
		Linkable next = nextLinkable;
		previousLinkable = null;
		nextLinkable = null;
		if (null != previous) {
			previous.removeNext(this);
		}
		if (null != next) {
			next.removePrevious(this);
		}
	}

	/** {@inheritDoc} */
	public synchronized boolean setLinkables(Linkable previous, Linkable next) throws PipeException {
		if ((null == previous) || (null == next)) {
			throw new NullPointerException();
		}
		// A pipe that is already linked is not relinked and reports false.
		if ((null != previousLinkable) || (null != nextLinkable)) {
			return false;
		}
		link(previous, next);
		return true;
	}

	/** {@inheritDoc} */
	public Linkable getNextLinkable() throws PipeException {
		return nextLinkable;
	}

	/** {@inheritDoc} */
	public Linkable getPreviousLinkable() throws PipeException {
		return previousLinkable;
	}
}
