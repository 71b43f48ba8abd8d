package com.bruhnNewtech.filterbuilder.testutils;

import com.bruhnNewtech.filterbuilder.filter.Filter;
import com.bruhnNewtech.filterbuilder.filter.FilterEvent;
import com.bruhnNewtech.filterbuilder.filter.PipeException;
import com.bruhnNewtech.filterbuilder.filter.SimplePipe;
import com.bruhnNewtech.testutils.DocumentComparisonUtil;
import com.bruhnNewtech.testutils.DocumentTestUtil;

import java.io.File;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Assert;
import org.w3c.dom.Document;

/**
 * Test harness: a filter linked on both sides of the filter to be tested, that sends it the
 * document inp/NAME.xml and compares what comes out with ref/NAME.xml. The files are in
 * source/PACKAGE/, PACKAGE being the package of the test class as a path.
 */
public class BasicTestFilter extends Filter {

	/** The side a document is sent to or comes from. */
	public enum Direction {
		/** The next side of the harness. */
		NEXT,
		/** The previous side of the harness. */
		PREVIOUS
	}

	/**
	 * A capacity of 100; offer drops documents past that instead of blocking the sending filter.
	 */
	private final BlockingQueue<Document> fromNextDocuments = new ArrayBlockingQueue<Document>(100);
	private final BlockingQueue<Document> fromPreviousDocuments = new ArrayBlockingQueue<Document>(100);

	/**
	 * Link the filter on both sides of the harness.
	 *
	 * @param filter the filter to be tested
	 * @throws PipeException when it can't be linked
	 */
	public void setFilterToBeTested(Filter filter) throws PipeException {
		// Two pipes make the harness both the previous and the next of the tested filter, so
		// output in either direction comes back here.
		new SimplePipe(this, filter);
		new SimplePipe(filter, this);
	}

	/**
	 * Send inp/NAME.xml to the filter and compare what comes back from the given side, within the
	 * time-out, with ref/NAME.xml.
	 *
	 * @param name the name of the files
	 * @param in the side it is sent to: NEXT, and the filter gets it from previous
	 * @param out the side the result comes from: PREVIOUS, and the filter sent it next-ward
	 * @param ignore regular expressions of paths left out of the comparison
	 * @param timeoutMs how long to wait for the result
	 * @param print whether the documents are shown
	 * @throws Exception when a file can't be read or the filter fails
	 */
	public void performSimpleTest(String name, Direction in, Direction out, List<String> ignore, long timeoutMs,
		boolean print) throws Exception {
		Document input = readDocument("inp", name);
		// Results left from an earlier run are dropped, so a stale document is not taken for this
		// one.
		fromNextDocuments.clear();
		fromPreviousDocuments.clear();
		// NEXT sends next-ward, so the tested filter receives the document in fromPrevious.
		if (Direction.NEXT == in) {
			dispatchNext(new FilterEvent(input), true);
		} else {
			dispatchPrevious(new FilterEvent(input), true);
		}
		BlockingQueue<Document> results = (Direction.NEXT == out) ? fromNextDocuments : fromPreviousDocuments;
		// Returns null once timeoutMs passes, which the assertion below turns into a failure.
		Document result = results.poll(timeoutMs, TimeUnit.MILLISECONDS);
		Assert.assertNotNull("No document came from " + out, result);
		if (print) {
			System.out.println("In:\n" + DocumentTestUtil.asDocString(input));
			System.out.println("Out:\n" + DocumentTestUtil.asDocString(result));
		}
		DocumentComparisonUtil.compareDocuments(getReferenceDocument(name), result, ignore, true);
	}

	/**
	 * @param name the name of the file
	 * @return ref/NAME.xml
	 * @throws Exception when it can't be read
	 */
	public Document getReferenceDocument(String name) throws Exception {
		return readDocument("ref", name);
	}

	private Document readDocument(String folder, String name) throws Exception {
		// getClass() is the runtime subclass, so a harness subclass in package a.b reads
		// source/a/b/inp/NAME.xml.
		File file = new File("source/" + getClass().getPackage().getName().replace('.', '/') + "/" + folder,
			name + ".xml");
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
	}

	/** {@inheritDoc} */
	public void fromNext(FilterEvent event) {
		// offer returns false when the queue is full, and the document is then lost.
		fromNextDocuments.offer(event.getEventData());
	}

	/** {@inheritDoc} */
	public void fromPrevious(FilterEvent event) {
		fromPreviousDocuments.offer(event.getEventData());
	}
}
