/*
 * Integration tests that start a configured pipe-filter application, open a plain TCP connection
 * to its XML server port, send XML Request documents and read the replies through SocketXMLReader.
 * Because the class extends TestCase, setUp and tearDown run around each test method, so every
 * test gets a freshly configured application that is destroyed afterwards.
 */
package test.bruhnNewtech.filterbuilder.filter;

import com.bruhnNewtech.filterbuilder.PipeFilterConfigurationManager;
import com.bruhnNewtech.filterbuilder.PipeFilterConfigurationManagerException;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import junit.framework.TestCase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class TCPIPXMLServerFilterLocalTest extends TestCase {

	/**
	 * Tests connect here right after setupApp returns, so the configuration loaded in setUp must
	 * have a listener on this port by then.
	 */
	private static int testPort = 7265;
	private SocketXMLReader xmlReader = new SocketXMLReader();
	
	@Before
	public void setUp() throws Exception {
		try {
			PipeFilterConfigurationManager.getInstance().setupApp("source/test/bruhnNewtech/filterbuilder/filter/tcpipxmlserverfilter.xml",
					"../../../../com/bruhnNewtech/filterbuilder/xsd/pipe-filter-config_1.xsd");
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

	@Test
	public final void test() {
		InetSocketAddress socketAddress = new InetSocketAddress("localhost", testPort);
		try (Socket clientSocket = new Socket()) {
			System.out.println("localTest");
			clientSocket.connect(socketAddress);
			OutputStream outputStream = clientSocket.getOutputStream();
			String ipAddress = InetAddress.getLocalHost().getHostAddress();
			String serverAddress = ipAddress + ":" + testPort;
			String clientAddress = ipAddress + ":" + clientSocket.getLocalPort();
			String message = "<?xml version=\"1.0\"?>\n<Request from=\"" + clientAddress + "\" to=\"" + serverAddress + "\"><Payload/></Request>";
			outputStream.write(message.getBytes());
			System.out.println(xmlReader.readMessage(clientSocket));
		} catch (IOException e) {
			fail(e.getMessage());
		}
	}

	@Test
	public final void testMessagesBackToBack() throws Exception {
		try (Socket clientSocket = new Socket("localhost", testPort)) {
			// A read that stalls for 5 seconds throws SocketTimeoutException, an IOException, so a
			// missing echo fails the test instead of hanging it.
			clientSocket.setSoTimeout(5000);
			// Each message carries 3000 payload bytes plus its envelope, so the two messages
			// together exceed 6000 bytes.
			String data = "x".repeat(3000);
			String message = "<?xml version=\"1.0\"?>\n<Request from=\"BackToBack\" to=\"ServerFilter\"><Payload>" + data + "</Payload></Request>";
			// Both messages go out in one write, so the server sees them as one run of bytes and
			// has to split them itself.
			clientSocket.getOutputStream().write((message + message).getBytes());
			// both echoes arrive before the first read, more than one buffer of them
			Thread.sleep(500);
			assertTrue(xmlReader.readMessage(clientSocket).contains(data));
			// The second read checks that bytes of the second echo read along with the first are
			// kept and returned, not dropped.
			assertTrue(xmlReader.readMessage(clientSocket).contains(data));
		}
	}
}
