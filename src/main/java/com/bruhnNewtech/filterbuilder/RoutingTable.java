package com.bruhnNewtech.filterbuilder;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * The routes of the application: for each filter, the shortest way previous-ward to each filter
 * it reaches. The configuration manager rebuilds it whenever the application changes.
 */
public final class RoutingTable {

	private static final RoutingTable instance = new RoutingTable();

	private Map<String, Map<String, Vector<String>>> routes = new LinkedHashMap<String, Map<String, Vector<String>>>();

	private RoutingTable() {
	}

	/**
	 * @return the routing table
	 */
	public static RoutingTable getInstance() {
		return instance;
	}

	/**
	 * Rebuild the table from the links of the application.
	 *
	 * @param previousNeighbours the ids of the previous neighbours of each filter, by its id
	 */
	synchronized void update(Map<String, List<String>> previousNeighbours) {
		routes = new LinkedHashMap<String, Map<String, Vector<String>>>();
		for (String from : previousNeighbours.keySet()) {
			Map<String, Vector<String>> fromRoutes = new LinkedHashMap<String, Vector<String>>();
			Deque<String> queue = new ArrayDeque<String>();
			queue.add(from);
			while (!queue.isEmpty()) {
				String current = queue.poll();
				Vector<String> way = fromRoutes.get(current);
				for (String previous : previousNeighbours.getOrDefault(current, new ArrayList<String>())) {
					if (!previous.equals(from) && !fromRoutes.containsKey(previous)) {
						Vector<String> route = (null == way) ? new Vector<String>() : new Vector<String>(way);
						route.add(previous);
						fromRoutes.put(previous, route);
						queue.add(previous);
					}
				}
			}
			routes.put(from, fromRoutes);
		}
	}

	/**
	 * @param from the id of the filter where the route starts
	 * @param to the id of the filter where it ends, previous-ward
	 * @return the ids on the shortest way, from left out and to last, or null when there is none
	 */
	public synchronized Vector<String> getRoute(String from, String to) {
		Map<String, Vector<String>> fromRoutes = routes.get(from);
		Vector<String> route = (null == fromRoutes) ? null : fromRoutes.get(to);
		return (null == route) ? null : new Vector<String>(route);
	}

	/**
	 * @return the whole table as text, a line a route
	 */
	public synchronized String getRoutingTable() {
		StringBuilder table = new StringBuilder();
		for (Map.Entry<String, Map<String, Vector<String>>> fromRoutes : routes.entrySet()) {
			for (Map.Entry<String, Vector<String>> route : fromRoutes.getValue().entrySet()) {
				table.append(fromRoutes.getKey()).append(" -> ").append(route.getKey()).append(": ")
					.append(String.join(", ", route.getValue())).append('\n');
			}
		}
		return table.toString();
	}
}
