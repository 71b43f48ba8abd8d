/*
 * Test filter that prints the root element of each incoming event to standard output with
 * four-space indentation, copies the root's from attribute into its to attribute, and dispatches
 * the event: fromNext through dispatchNext and fromPrevious through dispatchPrevious. Serializer
 * and dispatch errors are ignored. configure only records the id.
 */
package test.bruhnNewtech.filterbuilder.filter;

import com.bruhnNewtech.filterbuilder.filter.Configurable;
import com.bruhnNewtech.filterbuilder.filter.Filter;
import com.bruhnNewtech.filterbuilder.filter.FilterEvent;
import com.bruhnNewtech.filterbuilder.filter.PipeException;
import com.sun.org.apache.xml.internal.serialize.OutputFormat;
import com.sun.org.apache.xml.internal.serialize.XMLSerializer;

import java.io.IOException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * This is a simple test filter that prints the event data, addresses it back
 * to its sender and passes it along.
 */
public class EchoTestFilter extends Filter implements Configurable {

	/**
	 * Starts with an empty id until configure assigns one.
	 */
	public EchoTestFilter() {
		this("");

	}

	/**
	 * Creates the test filter with the given id.
	 * 
	 * @param id
	 *            as a string
	 */
	public EchoTestFilter(String id) {
		super(id);
	}

	public void fromNext(FilterEvent event) {
		Document document = event.getEventData();
		OutputFormat format = new OutputFormat();
		format.setIndenting(true);
		format.setIndent(4);

		XMLSerializer serial = new XMLSerializer(System.out, format);
		try {
			serial.asDOMSerializer().serialize(document.getDocumentElement());
		} catch (IOException e) {
		}
		// The change is made on the event's own document, so whatever receives the dispatch sees
		// the new to attribute.
		String destination = document.getDocumentElement().getAttribute("from");
		document.getDocumentElement().setAttribute("to", destination);
		
		try {
			super.dispatchNext(event, true);
		} catch (PipeException e) {
		}

	}

	public void fromPrevious(FilterEvent event) {
		Document document = event.getEventData();
		OutputFormat format = new OutputFormat();
		format.setIndenting(true);
		format.setIndent(4);

		XMLSerializer serial = new XMLSerializer(System.out, format);
		try {
			serial.asDOMSerializer().serialize(document.getDocumentElement());
		} catch (IOException e) {
		}
		String destination = document.getDocumentElement().getAttribute("from");
		document.getDocumentElement().setAttribute("to", destination);
		try {
			super.dispatchPrevious(event, true);
		} catch (PipeException e) {
		}
	}

	@Override
	public void configure(String id, Node configNode) {
		this.filterId = id;
	}
}
