/*
 * Test-side TCP client: the constructor connects to the server and starts a reader thread that
 * splits the incoming byte stream into XML documents, parses each one to a DOM and hands it to the
 * owning client. That client holds a single received document, filled only while empty and read
 * and cleared through synchronized methods by the test thread. Outgoing documents are serialized
 * straight onto the socket's output stream.
 */
package test.bruhnNewtech.filterbuilder.filter;

import com.sun.org.apache.xml.internal.serialize.OutputFormat;
import com.sun.org.apache.xml.internal.serialize.XMLSerializer;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class TCPIPXMLTestClient {

	/**
	 * Reader thread that owns the socket; all parsing state below is used only from this thread.
	 */
	private class TCPIPXMLClientSocket extends Thread {

		private static final int BUFFER_SIZE = 4096; 
		private Socket clientSocket = null; 
		private TCPIPXMLTestClient testClient = null;

		private BufferedInputStream bufferedInputStream = null;
		private OutputStream outputStream = null;

		// <editor-fold defaultstate="collapsed" desc="XML Message recognizer settings">
    	private int openElementCount;
    	private boolean xmlHeaderFound;
    	private boolean xmlHdrComplete;
    	private boolean xmlElementStart;
    	private boolean xmlElementEnd;
    	private boolean xmlElementClose;
    	private boolean xmlClosedElement;
    	private boolean xmlDocComplete;
    	
		/**
		 * Bytes are read in blocks of BUFFER_SIZE; bufferSize is the number of valid bytes and
		 * bufferIndex the next unread one. Both persist across readMessage calls, so bytes of a
		 * following message read in the same block are used by the next call.
		 */
		private byte[] buffer = new byte[BUFFER_SIZE]; 
		private int bufferSize = 0; 
		private int bufferIndex = 0;
		private String clientAddress = null;
		private InetSocketAddress socketAddress = null;
    	// </editor-fold>
		
		private volatile boolean stopThread = false;
		/**
		 * While false, run sleeps in 100 ms steps instead of reading from the socket.
		 */
		private volatile boolean doRead = true;

		/**
		 * Connects in the constructor, so a refused connection surfaces here as IOException before
		 * the thread exists.
		 */
		TCPIPXMLClientSocket(String host, int port, TCPIPXMLTestClient testClient) throws IOException {
			super();
			clientSocket = new Socket();
			socketAddress = new InetSocketAddress(host, port);
			clientSocket.connect(socketAddress);
			this.testClient = testClient;
			setName("TCPIPXMLServerFilter.TCPIPXMLClientSocket " + clientSocket.getInetAddress().getHostName() + " [" +
					clientSocket.getInetAddress().toString() + "]");
			bufferedInputStream = new BufferedInputStream(clientSocket.getInputStream());
			outputStream = clientSocket.getOutputStream();
			String ipAddress = clientSocket.getInetAddress().getHostAddress();
			// Remote IP and port of the server, in "ip:port" form.
			clientAddress = ipAddress + ":" + clientSocket.getPort();
		}

		/**
		 * run checks stopThread only between messages, so a thread blocked in a socket read ends
		 * after the next message or end of stream arrives; its finally block then closes the
		 * socket.
		 */
		public void closeConnection() {
			stopThread = true;  
			interrupt();
		}

		public void startReading() {
			doRead = true;
		}

		public void stopReading() {
			doRead = false;
			interrupt();
		}

		public String getClientAddress() {
			return clientSocket.getLocalAddress().toString() + ":" + clientSocket.getLocalPort();
		}

		/**
		 * Gives only the server address, without a port.
		 */
		public String getServerAddress() {
			return clientSocket.getInetAddress().toString();
		}

		/**
		 * Serializes the document element with 4-space indenting and flushes at once so the server
		 * receives the message without delay; write errors are printed, not thrown.
		 */
		public void writeMessage(Document document) {
			OutputFormat format = new OutputFormat();
			format.setIndenting(true);
	        format.setIndent(4);

	        XMLSerializer serial = new XMLSerializer(outputStream, format);
	        try {
				serial.asDOMSerializer().serialize(document.getDocumentElement());
				outputStream.flush();
			} catch (IOException e) {
				System.out.println(e.toString());
			}
		}
		
		// <editor-fold defaultstate="collapsed" desc="XML Message from stream recognizer.">
		private String readMessage() throws IOException {
	    	int c = 0;
	    	byte[] xmlHeader = new String("<?xml ").getBytes(); 
	    	ByteArrayOutputStream xml = new ByteArrayOutputStream();
	    	int index = 0;
	    	int prevChar = 0;

	    	reset();
	    	while (!xmlDocComplete) {
	    		// The buffer is refilled only when used up; a -1 from read leaves bufferSize below
	    		// bufferIndex, so c becomes -1 and EOFException ends the read.
	    		if (bufferSize == bufferIndex) {
	    			bufferSize = bufferedInputStream.read(buffer);
	    			bufferIndex = 0;
	    		}
	    		if (bufferSize > bufferIndex) {
	    			c= buffer[bufferIndex++];
	    		} else {
	    			c = -1;
	    		}
	    		// End of stream
	    		if (c == -1) {
	    			throw new EOFException();
	    		}
	    		if (xmlHdrComplete) {
	    			if (c == '<') {		// poss end element
	    				xmlElementStart = true;
	    			}
	    			if (c == '>') { 	// element end
	    				xmlElementEnd = true;
	    				if (prevChar == '/') xmlClosedElement = true;
	    			}
	    			if (c == '/' && prevChar == '<') {
	    				xmlElementClose = true;
	    			}
	    			xml.write(c);
					if (xmlElementEnd) xmlDocComplete = isDocumentComplete(); 
	    			prevChar = c;
	    		}
	    		if (xmlHeaderFound && !xmlHdrComplete) {
	    			if (c == '>') {
	    				xmlHdrComplete = true;
	    			}
	    			xml.write(c);
	    		}
	    		if (!xmlHeaderFound && c == xmlHeader[index]) {
	    			if (++index == xmlHeader.length) {
	    				xmlHeaderFound = true;
		    			// The header bytes are written once, at the moment the whole pattern
		    			// matches, since none of them were copied while matching.
		    			xml.write(xmlHeader, 0, xmlHeader.length);
	    			}
	    		}	    			
	    	}
	    	return new String(xml.toByteArray());
	    }

		/**
		 * Called at each '>' after the declaration: an opening tag adds one, a "</" tag subtracts
		 * one, and a self-closing "/>" tag leaves the depth unchanged. The per-tag flags are then
		 * cleared for the next tag.
		 */
		private boolean isDocumentComplete() {
			if (!xmlClosedElement) {
				if (xmlElementStart && !xmlElementClose) {
					openElementCount++;
				}
				if (xmlElementClose) {
					openElementCount--;
				}
			}
			xmlElementStart = false;
			xmlElementEnd = false;
			xmlElementClose = false;
			xmlClosedElement = false;
			return (openElementCount == 0); 
		}
		
		/**
		 * Clears only the recognizer flags and depth, not the buffer position, so bytes already
		 * read stay available for the next message.
		 */
		private void reset() {
	    	openElementCount = 0;
	    	xmlHeaderFound = false;
	    	xmlHdrComplete = false;
	    	xmlElementStart = false;
	    	xmlElementEnd = false;
	    	xmlElementClose = false;
	    	xmlClosedElement = false;
			xmlDocComplete = false;
		}
	    // </editor-fold>

		public boolean isClosed() {
			return clientSocket.isClosed();
		}
		
		/**
		 * Reads, parses and hands on one message per pass. Any IOException, including EOFException
		 * at end of stream, ends the loop, and the finally block closes the socket in every case.
		 */
		@Override
		public void run() {
			String xml;
			
			try {
				while (!stopThread) {
					if (doRead) {
						xml = readMessage();
						Document doc = testClient.asDocument(xml);
						testClient.fromInputStream(doc);
					} else {
						try {
							sleep(100);
						} catch(InterruptedException e) {
							System.out.println("Client interrupted..." + e.getMessage());
						}
					}
				}
			} catch (IOException e) {
				System.out.println("Connection to client closed...: " + e.toString());
			} finally {
				try {
					clientSocket.close();
				} catch (IOException e) {
					System.out.println("Connection closed..." + e.toString());
				}
			}
		}

		public int getClientPort() {
			return clientSocket.getLocalPort();
		}
	}

	/**
	 * Stays null if connecting fails; of the methods that use it, only sendDocumentToClient checks
	 * for null.
	 */
	protected TCPIPXMLClientSocket client = null;
	
	/**
	 * Single slot for the latest document: it is filled only when empty, so documents arriving
	 * while it is occupied are dropped until the test clears it.
	 */
	private Document receivedDoc = null;

	public TCPIPXMLTestClient(String host, int port) {
		super();
		try {
			client = new TCPIPXMLClientSocket(host, port, this);
			client.start();
		} catch (IOException e) {
			System.out.println(e.toString());
		}
	}
	
    /**
     * Parses with external entities and entity expansion off; any parse error is printed and null
     * is returned. Bytes are decoded with the platform default charset, the same one readMessage
     * uses to build the string.
     */
    public Document asDocument(String xml) {
    	Document doc = null;
		try {
			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
			// Do not resolve external entities in received messages
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			documentBuilderFactory.setExpandEntityReferences(false);
			DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
			doc = documentBuilder.parse(new ByteArrayInputStream(xml.getBytes()));
		} catch(SAXException e) {
			System.out.println(getClass().getName() + e.toString());
		} catch(ParserConfigurationException e) {
			System.out.println(getClass().getName() + e.toString());
		} catch(IOException e) {
			System.out.println(getClass().getName() + e.toString());
		}
		return doc;
    }
	
	/**
	 * Called from the reader thread; null documents from failed parses are ignored.
	 */
	public void fromInputStream(Document doc) {
		if (null != doc) {
			if (null == receivedDoc) {
				receivedDoc = doc;
			}
		}
	}

	/**
	 * These accessors are synchronized because the test thread and the polling executor call them
	 * while the reader thread fills the slot.
	 */
	public synchronized boolean isDocReceived() {
		return (receivedDoc != null);
	}

	public synchronized Document getReceivedDocument() {
		return receivedDoc;
	}

	public synchronized void clearReceivedDocument() {
		receivedDoc = null;
	}

	public String getClientAddress() {
		return client.getClientAddress();
	}

	public int getClientPort() {
		return client.getClientPort();
	}

	public String getServerAddress() {
		return client.getServerAddress();
	}

	public void stopReading() {
		client.stopReading();
	}

	public void startReading() {
		client.startReading();
	}

	public boolean isClosed() {
		return client.isClosed();
	}

	public void closeConnection() {
		client.closeConnection();
	}

	public void sendDocumentToClient(Document document) {
		if (null != client) {
			client.writeMessage(document);
		} else {
			System.out.println("No client");
		}
		
	}
	
	/**
	 * Same effect as closeConnection: it stops the reader thread and leaves closing the socket to
	 * it.
	 */
	public void close() {
		client.closeConnection();
	}
	
}
