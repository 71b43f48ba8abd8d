/*
 * Integration test of subscription handling in the XML server filter: a TCPIPXMLTestClient sends
 * InitSubscription, AddSubscription and RemoveSubscription requests and checks the response
 * status, the broadcasts that follow and the subscriber count read directly from the
 * BroadcastTestFilter built by the configuration. The client's reader thread stores at most one
 * received document, and the test thread polls that slot through helper methods and clears it
 * after each check so the next document can be stored. A closed client connection is expected to
 * remove the subscription on the server side.
 */
package test.bruhnNewtech.filterbuilder.filter;

import com.bruhnNewtech.filterbuilder.PipeFilterConfigurationManager;
import com.bruhnNewtech.filterbuilder.PipeFilterConfigurationManagerException;
import com.bruhnNewtech.filterbuilder.filter.RequestResponseUtility;
import com.bruhnNewtech.testutils.DocumentTestUtil;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.ParserConfigurationException;

import junit.framework.TestCase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class TCPIPXMLServerFilterSubscriberTest extends TestCase {

	private static int testPort = 7265;
	/**
	 * Filter id of the broadcasting filter: it is put into each subscription payload and must
	 * match the filterId found in every broadcast received.
	 */
	private static final String SUBSCRIPTION_FILTERID = "MyTest"; 
	private static final boolean DO_PRINT = false; 

	private TCPIPXMLTestClient clientCon = null;

	private BroadcastTestFilter myTestFilter;
	@Before
	public void setUp() throws Exception {
		try {
			PipeFilterConfigurationManager.getInstance().setupApp(
												  "source/test/bruhnNewtech/filterbuilder/filter/tcpipxmlserversubscriberfilter.xml",
												  "../../../../com/bruhnNewtech/filterbuilder/xsd/pipe-filter-config_1.xsd");
			// Looked up by the same id used in the subscription requests, so the subscriber counts
			// asserted below come from the filter the requests target.
			myTestFilter = (BroadcastTestFilter)PipeFilterConfigurationManager.getInstance().getFilterInstance(SUBSCRIPTION_FILTERID);
		} catch (PipeFilterConfigurationManagerException e) {
			fail (e.getMessage());
		}		
	}

	@After
	public void tearDown() throws Exception {
		try {
			PipeFilterConfigurationManager.getInstance().destroyApp();
		} catch (PipeFilterConfigurationManagerException e) {
			fail (e.getMessage());
		}
	}
	
	/**
	 * Polls the client once a second, the first check one second after the start, and shuts the
	 * executor down as soon as a document is present; awaitTermination then returns true. If
	 * nothing arrives within timeout seconds it returns false and shutdownNow stops the polling.
	 * The document is left in place, so the caller must clear it before waiting again, or the next
	 * wait succeeds on the same document.
	 */
	public boolean waitForReceivedDocument(long timeout) {
		ScheduledThreadPoolExecutor scheduledExecutor = new ScheduledThreadPoolExecutor(1);
		scheduledExecutor.scheduleAtFixedRate(new Runnable() {
				@Override
				public void run() {
					if (clientCon.isDocReceived()) {
						scheduledExecutor.shutdown();
					}
				}
			},
			1L, 1L, TimeUnit.SECONDS);
		
		// Stays false if the waiting thread is interrupted, which the callers treat like a
		// timeout.
		boolean terminated = false;
		try {
			terminated = scheduledExecutor.awaitTermination(timeout, TimeUnit.SECONDS);
		} catch (InterruptedException e1) {
		}
		scheduledExecutor.shutdownNow();
		return terminated;
	}

	/**
	 * Same polling as waitForReceivedDocument, but broadcasts arriving ahead of the response must
	 * not satisfy the wait.
	 */
	public boolean waitForReceivedResponse(long timeout) {
		ScheduledThreadPoolExecutor scheduledExecutor = new ScheduledThreadPoolExecutor(1);
		scheduledExecutor.scheduleAtFixedRate(new Runnable() {
				@Override
				public void run() {
					if (clientCon.isDocReceived()) {
						Document doc = clientCon.getReceivedDocument();
						// Skip everything that is not a response
						try {
							if (RequestResponseUtility.isResponse(doc)) {
								scheduledExecutor.shutdown();
							} else {
								// Emptying the slot lets the reader thread store the next incoming
								// document, which may be the response.
								clientCon.clearReceivedDocument();
							}
						} catch (ParserConfigurationException e) {
							// On this exception the document stays in the slot and is checked
							// again on the next poll.
							e.printStackTrace();
						}
					}
				}
			},
			1L, 1L, TimeUnit.SECONDS);
		
		boolean terminated = false;
		try {
			terminated = scheduledExecutor.awaitTermination(timeout, TimeUnit.SECONDS);
		} catch (InterruptedException e1) {
		}
		scheduledExecutor.shutdownNow();
		return terminated;
	}
	
	private void waitAWhile(long time) {
		try {
			Thread.sleep(time);
		} catch (InterruptedException e1) {
			System.out.println(e1.toString());
		}
	}
	
	private void printToConsole(Document doc, boolean doPrint) {
		if (doPrint) {
			String message = DocumentTestUtil.asDocString(doc);
			System.out.println(message);
		}
	}

	@Test
	public final void test() {
		// Connecting happens in the constructor and the reader thread starts at once, so documents
		// can arrive before the first request is sent.
		clientCon = new TCPIPXMLTestClient("localhost", testPort);
		String clientAddress = clientCon.getClientAddress();
		String serverAddress = clientCon.getServerAddress();
		
		Document messageDoc = null;
		try {
			messageDoc = RequestResponseUtility.createRequest(clientAddress, serverAddress, "InitSubscription", "ServerFilter");
		} catch (ParserConfigurationException e) {
			System.out.println(e.toString());
		}
		clientCon.sendDocumentToClient(messageDoc);
		printToConsole(messageDoc, DO_PRINT);

		// Wait for the response.
		assertTrue("No response received", waitForReceivedDocument(10));
		// Clearing right after taking the document frees the slot for the next message before any
		// assertion can fail.
		Document receivedDoc = clientCon.getReceivedDocument();
		String status = RequestResponseUtility.getResponseStatus(receivedDoc);
		clientCon.clearReceivedDocument();
		assertNotNull("No status", status);
		assertTrue("Status nok OK", status.equals("OK"));
		// Wait for broadcast action.
		waitAWhile(200);
		// InitSubscription alone must not start broadcasts: no document may arrive within 5
		// seconds.
		assertFalse("Messages received", waitForReceivedDocument(5));
		assertEquals("There should be no subscribers", 0, myTestFilter.getNrOfSubscribers());

		// Add first subscription
		messageDoc = createAddSubscriptionDoc(clientAddress, serverAddress);
		clientCon.sendDocumentToClient(messageDoc);
		printToConsole(messageDoc, DO_PRINT);
		// Wait for the response.
		assertTrue("No response received", waitForReceivedDocument(10));
		receivedDoc = clientCon.getReceivedDocument();
		status = RequestResponseUtility.getResponseStatus(receivedDoc);
		printToConsole(receivedDoc, DO_PRINT);
		clientCon.clearReceivedDocument();
		assertNotNull("No status", status);
		assertTrue("Status nok OK", status.equals("OK"));
		// The count is read as soon as the OK response is in, so the server has to register the
		// subscriber before answering.
		assertEquals("There should be one subscriber", 1, myTestFilter.getNrOfSubscribers());
		// Wait for broadcast action.
		waitAWhile(200);
		// assert message received
		assertTrue("No message received", waitForReceivedDocument(10));
		receivedDoc = clientCon.getReceivedDocument();
		printToConsole(receivedDoc, DO_PRINT);
		clientCon.clearReceivedDocument();
		if (RequestResponseUtility.isBroadCast(receivedDoc)) {
			String filterId = RequestResponseUtility.getFilterId(receivedDoc);
			assertEquals("Broadcast from wrong filter", SUBSCRIPTION_FILTERID, filterId);
		} else {
			fail("Not a broadcast");
		}

		// Wait for broadcast action.
		// assert message received
		assertTrue("No message received", waitForReceivedDocument(10));
		receivedDoc = clientCon.getReceivedDocument();

		printToConsole(receivedDoc, DO_PRINT);
		clientCon.clearReceivedDocument();

		if (RequestResponseUtility.isBroadCast(receivedDoc)) {
			String filterId = RequestResponseUtility.getFilterId(receivedDoc);
			assertEquals("Broadcast from wrong filter", SUBSCRIPTION_FILTERID, filterId);
		} else {
			fail("Not a broadcast");
		}

		// Remove subscription
		try {
			// The remove request carries the same Payload/FilterElement structure as the add
			// request, naming the same filter id.
			messageDoc = RequestResponseUtility.createRequest(clientAddress, serverAddress, "RemoveSubscription", "ServerFilter");
			Element removeDocElement = messageDoc.getDocumentElement();
			
			Element removePayloadElem = messageDoc.createElement("Payload");
			Element removeFilterElem = messageDoc.createElement("FilterElement");
			removeFilterElem.setAttribute("filterId", SUBSCRIPTION_FILTERID);
			removePayloadElem.appendChild(removeFilterElem);
			removeDocElement.appendChild(removePayloadElem);
		} catch (ParserConfigurationException e) {
			System.out.println(e.toString());
		}
		clientCon.sendDocumentToClient(messageDoc);

		// Wait for the response.
		assertTrue("No response received", waitForReceivedResponse(10));
		receivedDoc = clientCon.getReceivedDocument();
		status = RequestResponseUtility.getResponseStatus(receivedDoc);
		printToConsole(receivedDoc, DO_PRINT);
		clientCon.clearReceivedDocument();
		assertNotNull("No status", status);
		assertTrue("Status nok OK", status.equals("OK"));
		assertEquals("There should be no subscribers", 0, myTestFilter.getNrOfSubscribers());

		// Wait for broadcast action.
		waitAWhile(200);
		// After removal no broadcast may arrive within 5 seconds.
		assertFalse("Messages received", waitForReceivedDocument(5));
		
		// Re-Add removed subscription
		messageDoc = createAddSubscriptionDoc(clientAddress, serverAddress);
		clientCon.sendDocumentToClient(messageDoc);
		printToConsole(messageDoc, DO_PRINT);
		// Wait for the response.
		assertTrue("No response received", waitForReceivedDocument(10));
		receivedDoc = clientCon.getReceivedDocument();
		status = RequestResponseUtility.getResponseStatus(receivedDoc);
		printToConsole(receivedDoc, DO_PRINT);
		clientCon.clearReceivedDocument();
		assertNotNull("No status", status);
		assertTrue("Status nok OK", status.equals("OK"));
		assertEquals("There should be one subscriber", 1, myTestFilter.getNrOfSubscribers());
		
		// Disconnect client should be detected on server, messages will not be sent any more
		clientCon.closeConnection();
		// wait for closing client to be detected on the server.
		waitAWhile(1000);
		// The server has one second to notice the closed connection and drop the re-added
		// subscriber.
		assertEquals("There should be no subscribers", 0, myTestFilter.getNrOfSubscribers());
	}

	/**
	 * Builds an AddSubscription request whose Payload holds one FilterElement naming
	 * SUBSCRIPTION_FILTERID, the shape the server filter reads for subscription requests. Returns
	 * null if creating the request fails.
	 */
	private Document createAddSubscriptionDoc(String clientAddress, String serverAddress) {
		Document messageDoc = null;
		try {
			messageDoc = RequestResponseUtility.createRequest(clientAddress, serverAddress, "AddSubscription", "ServerFilter");
			Element docElement = messageDoc.getDocumentElement();
			
			Element payloadElem = messageDoc.createElement("Payload");
			Element filterElem = messageDoc.createElement("FilterElement");
			filterElem.setAttribute("filterId", SUBSCRIPTION_FILTERID);
			payloadElem.appendChild(filterElem);
			docElement.appendChild(payloadElem);
		} catch (ParserConfigurationException e) {
			System.out.println(e.toString());
		}
		return messageDoc;
	}
}
