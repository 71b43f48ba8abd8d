/*
 * Pipe linking exactly one previous and one next Linkable. Linking, through the constructor or
 * setLinkables, registers the pipe with both ends. out then routes each event away from the end it
 * came from. close unregisters the pipe and clears both ends, after which setLinkables can link it
 * again.
 */
package test.bruhnNewtech.filterbuilder;

import com.bruhnNewtech.filterbuilder.filter.FilterEvent;
import com.bruhnNewtech.filterbuilder.filter.Linkable;
import com.bruhnNewtech.filterbuilder.filter.Pipe;
import com.bruhnNewtech.filterbuilder.filter.PipeException;

import org.w3c.dom.Node;

public class TestPipe extends Pipe {

	private Linkable nextLinkable = null;
	private Linkable previousLinkable = null;

	public TestPipe() {
	}

	/**
	 * Each end registers this pipe under the other end's id: previous adds it as a next pipe keyed
	 * by next's id, and next adds it as a previous pipe keyed by previous's id.
	 */
	public TestPipe(Linkable previous, Linkable next) {
		if ((previous == null) || (next == null)) {
			throw new NullPointerException();
		} else {
			previousLinkable = previous;
			nextLinkable = next;
			previousLinkable.addNext(next.getId(), this);
			nextLinkable.addPrevious(previous.getId(), this);
		}
	}

	public final void in(Linkable source, FilterEvent event) throws PipeException {
		out(source, event);
	}

	/**
	 * The direction comes from comparing source with the ends using equals. An event from the next
	 * end goes to previous.fromNext, and one from the previous end goes to next.fromPrevious; with
	 * A before B, an event sent by A reaches B.fromPrevious. A pipe missing either end throws
	 * NullPointerException, and any other source gets a PipeException.
	 */
	public final void out(Linkable source, FilterEvent event) throws PipeException {
		if ((previousLinkable == null) || (nextLinkable == null)) {
			throw new NullPointerException();
		} else if (source.equals(nextLinkable)) {
			previousLinkable.fromNext(event);
		} else if (source.equals(previousLinkable)) {
			nextLinkable.fromPrevious(event);
		} else {
			throw new PipeException("Unknown source");
		}
	}
	
	/**
	 * Both ends must be set, so calling close before linking, or a second time, throws
	 * NullPointerException.
	 */
	public final void close() {
		previousLinkable.removeNext(this);
		nextLinkable.removePrevious(this);
		previousLinkable = null;
		nextLinkable = null;
	}

	/**
	 * Returns true only when neither end was set. If previous is already set, nothing changes. If
	 * only next is set, previous is still linked and registered before false is returned.
	 */
	public final boolean setLinkables(Linkable previous, Linkable next) throws PipeException {
		if ((previous == null) || (next == null)) {
			throw new NullPointerException();
		} else if (previousLinkable == null) {
			previousLinkable = previous;
			previousLinkable.addNext(next.getId(), this);

			if (nextLinkable == null) {
				nextLinkable = next;
				nextLinkable.addPrevious(previous.getId(), this);
			} else {
				// Setup incomplete - Should never happen
				return false;
			}

		} else {
			// Filters probably already connected
			return false;
		}

		return true;
	}

	public final void configure(final String id, final Node configNode) {
		super.configure(id, configNode);
	}

	/**
	 * Null before the pipe is linked and after close.
	 */
	public Linkable getNextLinkable() throws PipeException {
		return nextLinkable;
	}

	public Linkable getPreviousLinkable() throws PipeException {
		return previousLinkable;
	}

}
