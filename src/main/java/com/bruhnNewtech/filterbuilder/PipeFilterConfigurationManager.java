package com.bruhnNewtech.filterbuilder;

import com.bruhnNewtech.commons.logging.BNLogger;
import com.bruhnNewtech.commons.logging.BNLoggerFactory;
import com.bruhnNewtech.commons.util.XMLUtil;
import com.bruhnNewtech.filterbuilder.filter.Filter;
import com.bruhnNewtech.filterbuilder.filter.Linkable;
import com.bruhnNewtech.filterbuilder.filter.Pipe;
import com.bruhnNewtech.filterbuilder.filter.PipeException;
import com.bruhnNewtech.filterbuilder.filter.SimplePipe;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Builds the application, a network of filters linked by pipes, from an XML configuration file,
 * and keeps it: its filters by id, its templates, and the template instances added at run time.
 */
public final class PipeFilterConfigurationManager {

	/**
	 * Insertion order keeps the routing table in the order the filters were built.
	 */
	private static final BNLogger logger = BNLoggerFactory.getLogger(PipeFilterConfigurationManager.class);

	private static final String FILTER = "Filter";
	private static final String PIPE = "Pipe";
	private static final String CONFIG = "Config";
	private static final String TEMPLATES = "Templates";

	private static PipeFilterConfigurationManager instance = null;

	private final Map<String, Filter> filters = new LinkedHashMap<String, Filter>();
	private final List<Pipe> pipes = new ArrayList<Pipe>();
	private final Map<String, FilterTemplate> templates = new HashMap<String, FilterTemplate>();
	/**
	 * Keyed by the id of an instance's root: the ids of its filters and the pipes built for it, so
	 * removeTemplateInstance undoes exactly those.
	 */
	private final Map<String, List<String>> instanceFilters = new HashMap<String, List<String>>();
	private final Map<String, List<Pipe>> instancePipes = new HashMap<String, List<Pipe>>();
	/**
	 * Pipes to proxies wait here until every filter exists; linkProxies empties it.
	 */
	private final List<ProxyLink> proxies = new ArrayList<ProxyLink>();

	/** A Pipe whose Filter is a proxy, linked once every filter exists. */
	private static final class ProxyLink {

		private final Element pipeElement;
		private final Filter next;
		private final String previousId;

		ProxyLink(Element pipeElement, Filter next, String previousId) {
			this.pipeElement = pipeElement;
			this.next = next;
			this.previousId = previousId;
		}
	}

	private PipeFilterConfigurationManager() {
	}

	/**
	 * @return the configuration manager
	 */
	public static synchronized PipeFilterConfigurationManager getInstance() {
		if (null == instance) {
			instance = new PipeFilterConfigurationManager();
		}
		return instance;
	}

	/**
	 * Build the application of a configuration file. A file that is missing, empty, unparsable or
	 * not valid by the schema is logged and leaves the application empty.
	 *
	 * @param configFile the configuration file
	 * @param schemaFile the schema, relative to the folder of the configuration file
	 * @throws PipeFilterConfigurationManagerException when a class, template or proxy can't be resolved
	 */
	public synchronized void setupApp(String configFile, String schemaFile)
		throws PipeFilterConfigurationManagerException {
		if (null == configFile) {
			logger.error("No configuration file");
			return;
		}
		File file = new File(configFile);
		if (!file.isFile()) {
			logger.error("Configuration file " + configFile + " not found");
			return;
		}
		Document document;
		try {
			if (null != schemaFile) {
				// The schema path is resolved against the configuration file's folder, and a
				// document that is not valid by it is rejected before parsing.
				SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI)
					.newSchema(new File(file.getParentFile(), schemaFile)).newValidator()
					.validate(new StreamSource(file));
			}
			document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
		} catch (Exception e) {
			logger.error("Configuration file " + configFile + " can't be used: " + e.getMessage());
			return;
		}
		// Templates are read before any Filter, since a references attribute is looked up among
		// them. A later template with the same name replaces an earlier one, and an unknown type
		// attribute makes valueOf throw IllegalArgumentException.
		for (Element element : childElements(document.getDocumentElement(), TEMPLATES)) {
			for (Element template : childElements(element, FILTER)) {
				templates.put(template.getAttribute("template"),
					new FilterTemplate(TemplateType.valueOf(template.getAttribute("type")), template));
			}
		}
		for (Element element : childElements(document.getDocumentElement(), FILTER)) {
			buildFilter(element, element.getAttribute("id"), null, null, new ArrayList<String>(), pipes);
		}
		// Proxies resolve only after every top-level filter is built, since a proxy may name a
		// filter that comes later in the file.
		linkProxies(pipes);
		updateRoutingTable();
	}

	/**
	 * Close every pipe of the application and forget its filters, templates and routes.
	 *
	 * @throws PipeFilterConfigurationManagerException when a pipe can't be closed
	 */
	public synchronized void destroyApp() throws PipeFilterConfigurationManagerException {
		// Every pipe is closed even when one fails; the last failure is thrown only after all
		// state is cleared.
		PipeException failure = null;
		for (Pipe pipe : pipes) {
			try {
				pipe.close();
			} catch (PipeException e) {
				failure = e;
			}
		}
		pipes.clear();
		filters.clear();
		templates.clear();
		instanceFilters.clear();
		instancePipes.clear();
		proxies.clear();
		// With no filters left this publishes an empty routing table.
		updateRoutingTable();
		if (null != failure) {
			throw new PipeFilterConfigurationManagerException("A pipe can't be closed", failure);
		}
	}

	/**
	 * @param id the id of a filter
	 * @return the filter, or null
	 */
	public synchronized Filter getFilterInstance(String id) {
		return filters.get(id);
	}

	/**
	 * @param name the name of a template
	 * @return the template, or null
	 */
	public synchronized FilterTemplate getTemplate(String name) {
		return templates.get(name);
	}

	/**
	 * Add an instance of a template at run time, as a previous neighbour of a filter.
	 *
	 * @param parentId the id of the filter it is linked to
	 * @param instanceElement the Filter element of the instance, with its id, references and Configs
	 * @param pipeElement the Pipe element of the link, or null for a SimplePipe
	 * @return the root filter of the instance
	 * @throws PipeFilterConfigurationManagerException when the parent or the template is unknown
	 */
	public synchronized Filter addTemplateInstance(String parentId, Element instanceElement, Element pipeElement)
		throws PipeFilterConfigurationManagerException {
		Filter parent = filters.get(parentId);
		if (null == parent) {
			throw new PipeFilterConfigurationManagerException("No filter " + parentId);
		}
		String id = instanceElement.getAttribute("id");
		List<String> ids = new ArrayList<String>();
		List<Pipe> links = new ArrayList<Pipe>();
		Filter root;
		// Filters enter filters as they are built, but the pipes collect in links and join pipes
		// only once the whole instance is linked.
		try {
			root = buildFilter(instanceElement, id, null, null, ids, links);
			linkProxies(links);
			// The root of the instance becomes a previous neighbour of the parent; a null
			// pipeElement gives a SimplePipe.
			link(pipeElement, root, parent, links);
		} catch (PipeFilterConfigurationManagerException e) {
			// nothing of an instance that can't be built stays: its proxies, pipes and filters go
			proxies.clear();
			instanceFilters.put(id, ids);
			instancePipes.put(id, links);
			removeTemplateInstance(id);
			throw e;
		}
		pipes.addAll(links);
		instanceFilters.put(id, ids);
		instancePipes.put(id, links);
		updateRoutingTable();
		return root;
	}

	/**
	 * Close and forget the pipes and filters of an instance added at run time.
	 *
	 * @param rootId the id of its root filter
	 */
	public synchronized void removeTemplateInstance(String rootId) {
		// An id with no instance does nothing. A pipe that can't be closed is logged and the rest
		// are still closed.
		List<Pipe> links = instancePipes.remove(rootId);
		if (null != links) {
			for (Pipe pipe : links) {
				try {
					pipe.close();
				} catch (PipeException e) {
					logger.error("Pipe of " + rootId + " can't be closed", e);
				}
			}
			pipes.removeAll(links);
			filters.keySet().removeAll(instanceFilters.remove(rootId));
			updateRoutingTable();
		}
	}

	/*
	 * Make a filter, configure it and link the filters of its Pipes to it as its previous neighbours.
	 * In a template, configs holds the instance's Configs by their template attribute, and inner ids
	 * are composed with the id of the instance's root.
	 */
	private Filter buildFilter(Element element, String id, String rootId, Map<String, Element> configs,
		List<String> ids, List<Pipe> links) throws PipeFilterConfigurationManagerException {
		String references = element.getAttribute("references");
		if (!references.isEmpty()) {
			FilterTemplate template = templates.get(references);
			if (null == template) {
				throw new PipeFilterConfigurationManagerException("Filter " + id + ": no template " + references);
			}
			Map<String, Element> instanceConfigs = new HashMap<String, Element>();
			for (Element config : childElements(element, CONFIG)) {
				instanceConfigs.put(config.getAttribute("template"), config);
			}
			// The template's root takes the instance's id, and that id becomes rootId: an inner
			// filter with id parser in instance s1 is named s1_parser.
			return buildFilter(template.getTemplateNode(), id, id, instanceConfigs, ids, links);
		}
		Element config = getConfig(element);
		// A template Config is merged with the instance Config of the same template attribute;
		// with no match the template's own Config is used.
		if ((null != config) && (null != configs) && configs.containsKey(config.getAttribute("template"))) {
			config = Util.mergeElements(config, configs.get(config.getAttribute("template")));
		}
		Filter filter = (Filter) newInstance(element.getAttribute("class"));
		filter.configure(id, config);
		// The filter is registered before its previous neighbours are built; a duplicate id
		// replaces the earlier filter.
		filters.put(id, filter);
		ids.add(id);
		for (Element pipeElement : childElements(element, PIPE)) {
			// Only the first Filter child of a Pipe is used.
			List<Element> previousElements = childElements(pipeElement, FILTER);
			Element previousElement = previousElements.isEmpty() ? null : previousElements.get(0);
			if (null == previousElement) {
				logger.error("Pipe of filter " + id + " leads to no filter, skipped");
			} else if (previousElement.hasAttribute("proxy")) {
				// A proxy id is used as written, not composed with rootId.
				proxies.add(new ProxyLink(pipeElement, filter, previousElement.getAttribute("proxy")));
			} else {
				String previousId = previousElement.getAttribute("id");
				if (null != rootId) {
					previousId = rootId + "_" + previousId;
				}
				link(pipeElement, buildFilter(previousElement, previousId, rootId, configs, ids, links), filter, links);
			}
		}
		return filter;
	}

	private void linkProxies(List<Pipe> links) throws PipeFilterConfigurationManagerException {
		for (ProxyLink proxy : proxies) {
			Filter previous = filters.get(proxy.previousId);
			if (null == previous) {
				throw new PipeFilterConfigurationManagerException("No filter " + proxy.previousId + " to proxy");
			}
			link(proxy.pipeElement, previous, proxy.next, links);
		}
		proxies.clear();
	}

	private void link(Element pipeElement, Linkable previous, Linkable next, List<Pipe> links)
		throws PipeFilterConfigurationManagerException {
		Pipe pipe;
		if (null == pipeElement) {
			pipe = new SimplePipe();
		} else {
			pipe = (Pipe) newInstance(pipeElement.getAttribute("class"));
			pipe.configure(pipeElement.getAttribute("id"), getConfig(pipeElement));
		}
		try {
			pipe.setLinkables(previous, next);
		} catch (PipeException e) {
			throw new PipeFilterConfigurationManagerException("Pipe to " + next.getId() + " can't be linked", e);
		}
		// A pipe that fails to link is not recorded.
		links.add(pipe);
		if (logger.isDebugEnabled()) {
			logger.debug("Filter " + previous.getId() + " linked to next filter " + next.getId());
		}
	}

	private Object newInstance(String className) throws PipeFilterConfigurationManagerException {
		try {
			return Class.forName(className).getConstructor().newInstance();
		} catch (Exception e) {
			throw new PipeFilterConfigurationManagerException("Class " + className + " can't be made", e);
		}
	}

	private void updateRoutingTable() {
		// Maps each filter id to the ids of its previous neighbours: a pipe from A to B adds A to
		// the list of B. Pipes whose next end is no known filter are left out.
		Map<String, List<String>> previousNeighbours = new LinkedHashMap<String, List<String>>();
		for (String id : filters.keySet()) {
			previousNeighbours.put(id, new ArrayList<String>());
		}
		for (Pipe pipe : pipes) {
			try {
				Linkable next = pipe.getNextLinkable();
				if (previousNeighbours.containsKey(next.getId())) {
					previousNeighbours.get(next.getId()).add(pipe.getPreviousLinkable().getId());
				}
			} catch (PipeException e) {
				logger.error("Pipe left out of the routing table", e);
			}
		}
		RoutingTable.getInstance().update(previousNeighbours);
	}

	private static Element getConfig(Element element) {
		Element first = XMLUtil.getFirstChildElement(element);
		// Only a Config that is the first child element counts; one placed later is ignored.
		return ((null != first) && CONFIG.equals(first.getNodeName())) ? first : null;
	}

	private static List<Element> childElements(Element parent, String name) {
		// Direct children only, matched by node name; deeper elements are not searched.
		List<Element> children = new ArrayList<Element>();
		for (Node child = parent.getFirstChild(); null != child; child = child.getNextSibling()) {
			if (name.equals(child.getNodeName())) {
				children.add((Element) child);
			}
		}
		return children;
	}
}
