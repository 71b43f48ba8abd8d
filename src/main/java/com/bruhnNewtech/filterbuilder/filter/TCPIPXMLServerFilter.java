package com.bruhnNewtech.filterbuilder.filter;

import com.bruhnNewtech.commons.logging.BNLogger;
import com.bruhnNewtech.commons.logging.BNLoggerFactory;
import com.bruhnNewtech.commons.util.XMLUtil;
import com.bruhnNewtech.filterbuilder.PipeFilterConfigurationManager;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The server end of a pipeline: XML clients connect over TCP/IP. Their messages go into the
 * pipeline previous-ward, and the documents that come back go to the client they are addressed
 * to; broadcasts go to the clients that want them. Clients subscribe to the broadcasts of filters
 * with requests to the server itself. Configured with {@code <Config><Server port="7265"/></Config>}.
 */
public class TCPIPXMLServerFilter extends Filter {

	private static final BNLogger logger = BNLoggerFactory.getLogger(TCPIPXMLServerFilter.class);

	private static final byte[] XML_START = "<?xml ".getBytes(StandardCharsets.US_ASCII);
	private static final String INIT_SUBSCRIPTION = "InitSubscription";
	private static final String ADD_SUBSCRIPTION = "AddSubscription";
	private static final String REMOVE_SUBSCRIPTION = "RemoveSubscription";
	private static final String OK = "OK";
	private static final String DISALLOW_DOCTYPE = "http://apache.org/xml/features/disallow-doctype-decl";

	/** The connected clients. */
	protected List<TCPIPXMLClientSocket> clientList = new CopyOnWriteArrayList<TCPIPXMLClientSocket>();

	private ServerSocket serverSocket = null;

	/**
	 * A connection of a client, read on a thread of its own. The client is known by the from
	 * address of its first message.
	 */
	protected class TCPIPXMLClientSocket extends Thread {

		private final Socket socket;
		private final OutputStream output;
		/**
		 * Set once, from the from address of the first message; until then the client gets no
		 * documents.
		 */
		private volatile String clientAddress = null;
		private volatile boolean initSubscription = false;
		private final Set<String> subscriptions = ConcurrentHashMap.newKeySet();
		/**
		 * Guarded by this, so disconnect runs once whether called from run or from pipeRemoved.
		 */
		private boolean closed = false;

		TCPIPXMLClientSocket(Socket socket) throws IOException {
			super("TCPIPXMLServerFilter client " + socket.getRemoteSocketAddress());
			this.socket = socket;
			output = socket.getOutputStream();
			setDaemon(true);
		}

		/**
		 * @return the address the client is known by, or null before its first message
		 */
		public String getClientAddress() {
			return clientAddress;
		}

		/**
		 * @return the port of the client
		 */
		public int getClientPort() {
			return socket.getPort();
		}

		/**
		 * Close the connection: the client leaves the list and its subscriptions are dropped.
		 */
		public void disconnect() {
			synchronized (this) {
				if (closed) {
					return;
				}
				closed = true;
			}
			clientList.remove(this);
			try {
				socket.close();
			} catch (IOException e) {
				logger.error("Client " + clientAddress + ": socket not closed", e);
			}
			// Dropping each subscription tells its filter that the subscriber is gone.
			for (String subscription : subscriptions) {
				removeSubscription(subscription);
			}
		}

		/** Read the messages of the client until the connection ends. */
		public void run() {
			try {
				InputStream input = new BufferedInputStream(socket.getInputStream());
				while (true) {
					byte[] message = readMessage(input);
					// A message that can't be parsed or handled is logged and the connection goes
					// on; only an IOException, end of stream included, ends it.
					try {
						// a client's message declares no doctype: no entity is resolved or expanded
						DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
						factory.setFeature(DISALLOW_DOCTYPE, true);
						handle(factory.newDocumentBuilder().parse(new ByteArrayInputStream(message)));
					} catch (Exception e) {
						logger.error("Client " + clientAddress + ": message not handled", e);
					}
				}
			} catch (IOException e) {
				if (logger.isDebugEnabled()) {
					logger.debug("Client " + clientAddress + ": connection ended, " + e);
				}
			}
			disconnect();
		}

		/*
		 * A message starts at <?xml and ends when its root element closes.
		 */
		private byte[] readMessage(InputStream input) throws IOException {
			int matched = 0;
			// Bytes before <?xml are skipped. On a mismatch matching restarts at 1 if the byte is
			// <, else at 0; no later part of <?xml repeats its start, so no occurrence is missed.
			while (matched < XML_START.length) {
				int c = read(input);
				matched = (c == XML_START[matched]) ? matched + 1 : ((c == XML_START[0]) ? 1 : 0);
			}
			ByteArrayOutputStream xml = new ByteArrayOutputStream();
			xml.write(XML_START);
			boolean inTag = true;
			int kind = '?';
			int quote = 0;
			int depth = 0;
			int previous = 0;
			// Tracks element depth, ignoring > inside quotes and in ? and ! tags. For <?xml
			// version='1.0'?><A><B/></A> depth goes to 1 at <A>, stays 1 at <B/> and returns to 0
			// at </A>, where the message ends.
			while (true) {
				int c = read(input);
				xml.write(c);
				if (!inTag) {
					// kind is the first byte after <, set on the next pass.
					inTag = (c == '<');
					kind = 0;
				} else if (0 != quote) {
					quote = (c == quote) ? 0 : quote;
				} else if (0 == kind) {
					kind = c;
				} else if ((c == '"') || (c == '\'')) {
					quote = c;
				} else if (c == '>') {
					inTag = false;
					if (kind == '/') {
						depth--;
					} else if ((kind != '?') && (kind != '!') && (previous != '/')) {
						depth++;
					}
					if ((kind != '?') && (kind != '!') && (0 == depth)) {
						return xml.toByteArray();
					}
				}
				previous = c;
			}
		}

		private int read(InputStream input) throws IOException {
			int c = input.read();
			if (-1 == c) {
				throw new EOFException("End of stream");
			}
			return c;
		}

		private void handle(Document document) throws Exception {
			if (null == clientAddress) {
				clientAddress = RequestResponseUtility.getFromAddress(document);
			}
			String action = RequestResponseUtility.getRequestAction(document);
			// Only subscription requests addressed to this filter's id are handled here;
			// everything else goes previous-ward into the pipeline.
			if (!filterId.equals(RequestResponseUtility.getFilterId(document))
				|| !(INIT_SUBSCRIPTION.equals(action) || ADD_SUBSCRIPTION.equals(action)
					|| REMOVE_SUBSCRIPTION.equals(action))) {
				dispatchPrevious(new FilterEvent(document));
				return;
			}
			if (INIT_SUBSCRIPTION.equals(action)) {
				initSubscription = true;
				send(RequestResponseUtility.createResponse(document, OK));
				return;
			}
			Element filterElement = XMLUtil.getElementByTagName(document.getDocumentElement(), "FilterElement");
			String subscription = (null == filterElement) ? "" : filterElement.getAttribute("filterId");
			Filter filter = PipeFilterConfigurationManager.getInstance().getFilterInstance(subscription);
			if (null == filter) {
				send(RequestResponseUtility.createErrorResponse(document, "No filter " + subscription));
			} else if (ADD_SUBSCRIPTION.equals(action)) {
				send(RequestResponseUtility.createResponse(document, OK));
				// A repeated subscription is answered OK but tells the filter only once.
				if (subscriptions.add(subscription)) {
					filter.subscriberAdded(clientAddress);
				}
			} else {
				removeSubscription(subscription);
				send(RequestResponseUtility.createResponse(document, OK));
			}
		}

		private void removeSubscription(String subscription) {
			if (subscriptions.remove(subscription)) {
				Filter filter = PipeFilterConfigurationManager.getInstance().getFilterInstance(subscription);
				if (null != filter) {
					filter.subscriberRemoved(clientAddress);
				}
			}
		}

		private boolean wants(String broadcastFilterId) {
			// A client with no address gets nothing; without InitSubscription it gets every
			// broadcast, after it only those of filters it subscribed to.
			return (null != clientAddress) && (!initSubscription || subscriptions.contains(broadcastFilterId));
		}

		/**
		 * Synchronized so that responses from the reader thread and documents from the pipeline
		 * don't interleave on the stream.
		 */
		private synchronized void send(Document document) {
			try {
				output.write(XMLUtil.convertDomToString(document, true, false).getBytes(StandardCharsets.UTF_8));
				output.flush();
			} catch (Exception e) {
				logger.error("Client " + clientAddress + ": document not sent, " + e);
			}
		}
	}

	/**
	 * A server that listens from configure on.
	 */
	public TCPIPXMLServerFilter() {
	}

	/**
	 * Listen on the port of the Server element of the Config.
	 *
	 * @param id the id of the filter
	 * @param config its Config element
	 */
	public void configure(String id, Node config) {
		super.configure(id, config);
		Element server = (null == config) ? null : XMLUtil.getElementByTagName((Element) config, "Server");
		if (null == server) {
			logger.error("TCPIPXMLServerFilter " + id + ": no Server port in its Config");
			return;
		}
		try {
			serverSocket = new ServerSocket();
			// Address reuse must be set before bind to take effect.
			serverSocket.setReuseAddress(true);
			serverSocket.bind(new InetSocketAddress(Integer.parseInt(server.getAttribute("port"))));
		} catch (IOException | NumberFormatException e) {
			logger.error("TCPIPXMLServerFilter " + id + ": can't listen on port " + server.getAttribute("port"), e);
			return;
		}
		// Accepting runs on a daemon thread, so configure returns and the thread does not keep the
		// JVM alive.
		Thread acceptor = new Thread("TCPIPXMLServerFilter " + id) {
			public void run() {
				acceptClients();
			}
		};
		acceptor.setDaemon(true);
		acceptor.start();
	}

	private void acceptClients() {
		try {
			// Ends when accept fails, as it does once pipeRemoved closes the server socket.
			while (true) {
				TCPIPXMLClientSocket client = new TCPIPXMLClientSocket(serverSocket.accept());
				clientList.add(client);
				client.start();
			}
		} catch (IOException e) {
			if (logger.isDebugEnabled()) {
				logger.debug("TCPIPXMLServerFilter " + filterId + ": no longer listening, " + e);
			}
		}
	}

	/**
	 * A document from the pipeline: a broadcast goes to each client that wants it, any other
	 * document to the client its to attribute names.
	 *
	 * @param event the document
	 */
	public void fromPrevious(FilterEvent event) {
		Document document = event.getEventData();
		boolean broadcast = RequestResponseUtility.isBroadCast(document);
		// getAttribute gives an empty string when to is missing; a client whose address is still
		// null never matches.
		String to = document.getDocumentElement().getAttribute("to");
		for (TCPIPXMLClientSocket client : clientList) {
			if (broadcast ? client.wants(RequestResponseUtility.getFilterId(document))
				: to.equals(client.getClientAddress())) {
				client.send(document);
			}
		}
	}

	/**
	 * Nothing lies next-ward of the server.
	 *
	 * @param event the document
	 */
	public void fromNext(FilterEvent event) {
		if (logger.isDebugEnabled()) {
			logger.debug("TCPIPXMLServerFilter " + filterId + ": document from next-ward ignored");
		}
	}

	/** Stop listening and close the clients when the last pipe is gone. */
	protected void pipeRemoved() {
		// Only when the filter has no pipe left; while any remains the server keeps listening.
		if (nextPipes.isEmpty() && previousPipes.isEmpty() && (null != serverSocket)) {
			try {
				serverSocket.close();
			} catch (IOException e) {
				logger.error("TCPIPXMLServerFilter " + filterId + ": server socket not closed", e);
			}
			// Clients leave the list during this loop; its copy-on-write iteration works on a
			// snapshot.
			for (TCPIPXMLClientSocket client : clientList) {
				client.disconnect();
			}
		}
	}
}
