/*
 * Sends a prepared XML message from an input file to the configured server filter over TCP and
 * prints the reply, read with SocketXMLReader in its StAX mode. setUp loads the same configuration
 * as the local test and tearDown destroys it after each test.
 */
package test.bruhnNewtech.filterbuilder.filter;

import com.bruhnNewtech.filterbuilder.PipeFilterConfigurationManager;
import com.bruhnNewtech.filterbuilder.PipeFilterConfigurationManagerException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import junit.framework.TestCase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class TCPIPXMLServerFilterTest extends TestCase {

	/**
	 * Turns the package name into a path under ./source, here
	 * "./source/test/bruhnNewtech/filterbuilder/filter", relative to the working directory of the
	 * test run.
	 */
	private static final String PACKAGE_DIRECTORY_NAME = "./source/" + TCPIPXMLServerFilterTest.class.getPackage().getName().replace('.', '/');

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
			clientSocket.connect(socketAddress);
			OutputStream outputStream = clientSocket.getOutputStream();
			// The file is copied to the socket in 4096-byte chunks, writing only the bytesRead
			// filled by each read.
			try (FileInputStream fis = new FileInputStream(new File(PACKAGE_DIRECTORY_NAME + "/inp/transmitmsg_1.inp"))) {
			    byte[] buffer = new byte[4096];
			    int bytesRead;
			    while ((bytesRead = fis.read(buffer)) != -1) {
					outputStream.write(buffer, 0, bytesRead);
			    }
			}
			// The StAX mode is switched on only after the request is sent and before the reply is
			// read.
			xmlReader.setUseStax(true);
			System.out.println(xmlReader.readMessage(clientSocket));
		} catch (IOException e) {
			fail(e.getMessage());
		}
	}
}
