/*
 * Subclass of the server filter that keeps the most recently constructed instance in a static
 * field and exposes clientList, so tests can list connected clients and disconnect one by its
 * port.
 */
package test.bruhnNewtech.filterbuilder.filter;

import com.bruhnNewtech.filterbuilder.filter.TCPIPXMLServerFilter;

import java.util.ArrayList;
import java.util.List;

public class TCPIPXMLServerFilterTestWrapper extends TCPIPXMLServerFilter {

	private static TCPIPXMLServerFilterTestWrapper instance;

	public TCPIPXMLServerFilterTestWrapper() {
		super();
		instance = this;
	}

	public static TCPIPXMLServerFilterTestWrapper getInstance() {
		return instance;
	}

	public List<String> getClients() {
		List<String> l = new ArrayList<String>();
		for (TCPIPXMLClientSocket c : clientList) {
			l.add(c.getClientAddress());
		}
		return l;
	}

	/**
	 * Disconnects only the first client whose port matches; no match does nothing.
	 */
	public void disconnectClient(int clientPort) {
		for (TCPIPXMLClientSocket c : clientList) {
			if (c.getClientPort() == clientPort) {
				c.disconnect();
				break;
			}
		}
	}
}
