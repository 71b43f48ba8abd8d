/*
 * Exercises a server filter configured from tcpipxmlserversubscriberfilter.xml through two
 * TCPIPXMLTestClient connections to localhost. Both clients ping, then the test expects repeated
 * Broadcast documents on each and two entries in the wrapper's client list. Client 1 closes, and
 * the test polls both clients until client 1 reports closed, expecting one client left. Client 2
 * is then disconnected from the server side, which must leave zero clients and a closed
 * connection. Waits use single-thread ScheduledThreadPoolExecutor pollers that shut themselves
 * down once their condition holds, so awaitTermination serves as a timed wait.
 */
package test.bruhnNewtech.filterbuilder.filter;

import com.bruhnNewtech.commons.util.XMLUtil;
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

public class TCPIPXMLServerFilterDisconnectTest extends TestCase {

  /**
   * Port the test clients dial on localhost.
   */
  private static int testPort = 7265;
  private static final String SUBSCRIPTION_FILTERID = "MyTest";
  /**
   * Assigned inside the test method, not in setUp.
   */
  private TCPIPXMLTestClient clientCon1 = null;
  private TCPIPXMLTestClient clientCon2 = null;
  
  @Before
  public void setUp() throws Exception {
    try {
      // A load failure becomes a test failure with the manager's message.
      PipeFilterConfigurationManager.getInstance().setupApp("source/test/bruhnNewtech/filterbuilder/filter/tcpipxmlserversubscriberfilter.xml", "../../../../com/bruhnNewtech/filterbuilder/xsd/pipe-filter-config_1.xsd");
    } catch (PipeFilterConfigurationManagerException e) {
      fail(e.getMessage());
    }
  }

  @After
  public void tearDown() throws Exception {
    try {
      // Paired with setUp so the configuration is torn down after the test regardless of its
      // outcome.
      PipeFilterConfigurationManager.getInstance().destroyApp();
    } catch (PipeFilterConfigurationManagerException e) {
      fail(e.getMessage());
    }
    
  }
  
  /**
   * Returns true only if the poller saw a received document and shut down before timeout
   * (milliseconds) ran out. Polls every 100 ms after a 100 ms delay, so 2000 allows about 20
   * checks.
   */
  public boolean waitForReceivedDocument(final TCPIPXMLTestClient clientCon, long timeout) {
    ScheduledThreadPoolExecutor scheduledExecutor = new ScheduledThreadPoolExecutor(1);
    scheduledExecutor.scheduleAtFixedRate(new Runnable() {
      public void run() {
        if (clientCon.isDocReceived()) {
          // Stopping further runs lets awaitTermination return true.
          scheduledExecutor.shutdown();
        }
      }}, 100, 100, TimeUnit.MILLISECONDS);
    boolean terminated = false;
    try {
      terminated = scheduledExecutor.awaitTermination(timeout, TimeUnit.MILLISECONDS);
    } catch (InterruptedException e) {

    }
    // On timeout the poller is still scheduled; shutdownNow stops it so no polling thread outlives
    // the call.
    scheduledExecutor.shutdownNow();

    return terminated;
  }
  
  /**
   * Polls once per second, each time draining any pending document from both clients, until
   * clientLoss reports closed. The timeout here is in seconds, so 50 allows about 50 polls.
   */
  public boolean waitForClientConnectionloss(final TCPIPXMLTestClient clientLoss, final TCPIPXMLTestClient clientCon, long timeout) {
    ScheduledThreadPoolExecutor scheduledExecutor = new ScheduledThreadPoolExecutor(1);
    scheduledExecutor.scheduleAtFixedRate(new Runnable() {
      public void run() {
        // Each drain sleeps 50 ms first, so a poll takes roughly 100 ms of its one-second period.
        receiveBroadcastNoThread(clientLoss);
        receiveBroadcastNoThread(clientCon);
        if (clientLoss.isClosed()) {
          scheduledExecutor.shutdown();
        }
      }}, 1, 1, TimeUnit.SECONDS);
    boolean terminated = false;
    try {
      terminated = scheduledExecutor.awaitTermination(timeout, TimeUnit.SECONDS);
    } catch (InterruptedException e) {

    }
    scheduledExecutor.shutdownNow();

    return terminated;
  }
  
  private void waitAWhile(long time) {
     try {
      Thread.sleep(time);
    } catch (InterruptedException e) {
      System.out.println(e.toString());
    }
  }
  
  /**
   * One-shot check after a fixed 50 ms pause: true only when a document containing a Broadcast
   * element had already arrived.
   */
  private boolean receiveBroadcastNoThread(TCPIPXMLTestClient clientCon) {
    boolean result = false;
    waitAWhile(50);
    if (clientCon.isDocReceived()) {
      Document receivedDoc = clientCon.getReceivedDocument();
      // Clearing after taking the document means later checks see only documents that arrive
      // afterwards.
      clientCon.clearReceivedDocument();
      Element filterElem = XMLUtil.getFirstElementByTagName(receivedDoc, "Broadcast");
      result = (null != filterElem);
    }
    return result;
  }
  
  /**
   * Waits up to timeout ms for any document, then consumes it; false on timeout and also when the
   * document has no Broadcast element.
   */
  private boolean receiveBroadcast(TCPIPXMLTestClient clientCon, long timeout) {
    boolean result = waitForReceivedDocument(clientCon, timeout);
    if (result) {
      Document receivedDoc = clientCon.getReceivedDocument();
      clientCon.clearReceivedDocument();
      Element filterElem = XMLUtil.getFirstElementByTagName(receivedDoc, "Broadcast");
      result = (null != filterElem);
    }
    return result;
  }
  
  /**
   * Builds a Ping request to ServerFilter from the client's own address and the server's, sends it
   * on that connection and prints it.
   */
  private void sendPing(TCPIPXMLTestClient clientCon, String clientAddress, String serverAddress) {
    Document messageDoc = null;
    try {
      messageDoc = RequestResponseUtility.createRequest(clientAddress, serverAddress, "Ping", "ServerFilter");
    } catch (ParserConfigurationException e) {
      System.out.println(e.toString());
    }
    clientCon.sendDocumentToClient(messageDoc);

    String message = DocumentTestUtil.asDocString(messageDoc);
    System.out.println(message);
  }
  
  @Test
  public final void test() {

    // Each client's own local and server addresses feed its ping below.
    clientCon1 = new TCPIPXMLTestClient("localhost", testPort);
    
    String clientAddress1 = clientCon1.getClientAddress();
    
    String serverAddress1 = clientCon1.getServerAddress();
    
    clientCon2 = new TCPIPXMLTestClient("localhost", testPort);
    
    String clientAddress2 = clientCon2.getClientAddress();
    
    String serverAddress2 = clientCon2.getServerAddress();
    
    // Test that when a client connects and disconnects, the connection is cleaned up

    // ping clients then wait for response broadcasts
    sendPing(clientCon1, clientAddress1, serverAddress1);
    sendPing(clientCon2, clientAddress2, serverAddress2);
    
    // Wait for both clients to receive messages
    assertTrue("No broadcast received", receiveBroadcast(clientCon1, 2000));
    // Broadcasts are consumed alternately, three per client, each with its own 2000 ms limit.
    assertTrue("No broadcast received", receiveBroadcast(clientCon2, 2000));
    assertTrue("No broadcast received", receiveBroadcast(clientCon1, 2000));
    assertTrue("No broadcast received", receiveBroadcast(clientCon2, 2000));
    assertTrue("No broadcast received", receiveBroadcast(clientCon1, 2000));
    assertTrue("No broadcast received", receiveBroadcast(clientCon2, 2000));
    // The server side must have registered both connections by now.
    assertEquals(2, TCPIPXMLServerFilterTestWrapper.getInstance().getClients().size());
    
    // Close connection on client1.
    clientCon1.closeConnection();
    
    // Make sure client 1 is not receiving messages
    if (receiveBroadcast(clientCon1, 2000)) {
      // should not receive message on closed client1
      System.out.println("Still receiving broadcast on client 1");
    }
    // Do our best to verify receiving for second client after other closes
    assertTrue("No broadcast received", receiveBroadcast(clientCon2, 2000));
    // After the close, receipt on client 1 is only printed, not asserted.
    if (receiveBroadcast(clientCon1, 2000)) {
      // should not receive message on closed client1
      System.out.println("Still receiving broadcast on client 1");
    }
    assertTrue("No broadcast received", receiveBroadcast(clientCon2, 2000));
 
    // Keep polling in the background (within a certain period of time)
    // until clientCon1 reports the connection as closed.
    System.out.println("Wait for connection loss on " + clientCon1.getClientAddress());
    // Waits up to 50 seconds; its result is ignored, and the following client-count assertion is
    // what checks the cleanup.
    waitForClientConnectionloss(clientCon1, clientCon2, 50);
    System.out.println("After Wait for connection loss on " + clientCon1.getClientAddress());
    
    // the server should have removed the disconnected client
    assertEquals(1, TCPIPXMLServerFilterTestWrapper.getInstance().getClients().size());
    // Do our best to verify receiving for second client after other closes
    assertTrue("No broadcast received", receiveBroadcast(clientCon2, 2000));
    
    // explicit close connection 2
    TCPIPXMLServerFilterTestWrapper.getInstance().disconnectClient(clientCon2.getClientPort());
    // wait to ensure
    waitAWhile(1000);
    // no clients should remain
    assertEquals(0, TCPIPXMLServerFilterTestWrapper.getInstance().getClients().size());
    // wait a bit (should time out)
    receiveBroadcast(clientCon2, 2000);
    // connection 2 should now be closed
    assertTrue(clientCon2.isClosed());
  }

}
