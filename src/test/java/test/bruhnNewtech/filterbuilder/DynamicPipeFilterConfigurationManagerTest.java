/*
 * Exercises dynamic template instances against the singleton PipeFilterConfigurationManager and
 * RoutingTable. Each test loads a configuration file with setupApp, works on the loaded templates
 * and tears everything down with destroyApp, so the singletons must be set up before any template
 * or route lookup. testTemplateInfo walks template nodes down to their Config elements.
 * testDynamicAdd builds Filter elements that reference a template, adds them under "Mux", checks
 * the resulting route and then removes the instance again. The helpers share one lazily built
 * DocumentBuilder and edit deep clones of template nodes, so their edits never reach the template
 * node itself.
 */
package test.bruhnNewtech.filterbuilder;

import com.bruhnNewtech.commons.util.XMLUtil;
import com.bruhnNewtech.filterbuilder.FilterTemplate;
import com.bruhnNewtech.filterbuilder.PipeFilterConfigurationManager;
import com.bruhnNewtech.filterbuilder.PipeFilterConfigurationManagerException;
import com.bruhnNewtech.filterbuilder.RoutingTable;
import com.bruhnNewtech.filterbuilder.TemplateType;
import com.bruhnNewtech.filterbuilder.filter.Filter;
import com.bruhnNewtech.testutils.DocumentTestUtil;

import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import junit.framework.TestCase;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class DynamicPipeFilterConfigurationManagerTest extends TestCase {

	/**
	 * Shared by every helper that creates elements; it stays null until getBuilder first succeeds.
	 */
	private static DocumentBuilder builder = null; // For making nodes

	public final void testSetupAppWithBaseFile() {
		// Passes only if loading the base file and tearing it down both raise no
		// PipeFilterConfigurationManagerException, since the helpers turn that exception into
		// fail().
		setupApp("source/test/bruhnNewtech/filterbuilder/dynamicbaseconfig.xml",
			"../../../com/bruhnNewtech/filterbuilder/xsd/pipe-filter-config_1.xsd");
		destroyApp();
	}
	
	public final void testTemplateInfo() {
		setupApp("source/test/bruhnNewtech/filterbuilder/sensordynamicbaseconfig.xml",
		"../../../com/bruhnNewtech/filterbuilder/xsd/pipe-filter-config_1.xsd");
		FilterTemplate filterTemplate = null;
		// No template with this name
		filterTemplate= PipeFilterConfigurationManager.getInstance().getTemplate("FEJL");
		assertNull(filterTemplate);
		// AP2C is a legacy instace
		filterTemplate= PipeFilterConfigurationManager.getInstance().getTemplate("AP2C");
		assertEquals(TemplateType.LEGACYSENSORTEMPLATE, filterTemplate.getTemplateType());
		Node ap2cNode = filterTemplate.getTemplateNode();
		System.out.println("AP2C:" +DocumentTestUtil.asDocString((Element)ap2cNode));
		// Searching with the template's own name matches the root Filter, so this is the Config
		// that is the first child element of the template itself.
		Node ap2cConfigNode = getConfigForFilter("AP2C", ap2cNode);
		assertNotNull(ap2cConfigNode);
		System.out.println("Config for AP2C:" + DocumentTestUtil.asDocString((Element)ap2cConfigNode));
		Node ap2cParserConfigNode = getConfigForFilter("Parser", ap2cNode);
		assertNotNull(ap2cParserConfigNode);
		System.out.println("Config for AP2C_Parser:" + DocumentTestUtil.asDocString((Element)ap2cParserConfigNode));

		// LCD32 is a dynamic sensor
		filterTemplate= PipeFilterConfigurationManager.getInstance().getTemplate("LCD32E");
		assertEquals(TemplateType.SENSORTEMPLATE, filterTemplate.getTemplateType());
		Node lcd32Node = filterTemplate.getTemplateNode();
		System.out.println("LCD32:" +DocumentTestUtil.asDocString((Element)lcd32Node));
		Node lcd32ConfigNode = getConfigForFilter("LCD32E", lcd32Node);
		assertNotNull(lcd32ConfigNode);
		System.out.println("Config for LCD32E:" + DocumentTestUtil.asDocString((Element)lcd32ConfigNode));
		Node lcd32ParserConfigNode = getConfigForFilter("Parser", lcd32Node);
		// Unlike the legacy AP2C template, this sensor template has no Parser filter with a
		// leading Config, so null is expected, while its Connection filter does carry one.
		assertNull(lcd32ParserConfigNode);
		Node lcd32ConnectionConfigNode = getConfigForFilter("Connection", lcd32Node);
		assertNotNull(lcd32ConnectionConfigNode);
		System.out.println("Config for LCD32_Connection:" + DocumentTestUtil.asDocString((Element)lcd32ConnectionConfigNode));

		destroyApp();
	}

	public final void testDynamicAdd() {
		setupApp("source/test/bruhnNewtech/filterbuilder/sensordynamicbaseconfig.xml",
		"../../../com/bruhnNewtech/filterbuilder/xsd/pipe-filter-config_1.xsd");
		String routingTable = RoutingTable.getInstance().getRoutingTable();
		System.out.println("RoutingTable 1:\n" + routingTable);
		// Add a legacy sensor AP2C
		// Create a node like this:
		//	<Filter id="DYN1_AP2C" references="AP2C">
		Element templateInstanceNode1 = makeFilterNode("DYN1_AP2C", "AP2C");
		System.out.println("Adding filter:" + DocumentTestUtil.asDocString(templateInstanceNode1));		
		try {
			// The bare node carries no Config children; any exception fails the test at once,
			// unlike the second add below.
			PipeFilterConfigurationManager.getInstance().addTemplateInstance("Mux", templateInstanceNode1,null);
		} catch (PipeFilterConfigurationManagerException e) {
			fail(e.getMessage());
		}
		// This would make a difference
		routingTable = RoutingTable.getInstance().getRoutingTable();
		System.out.println("RoutingTable 2:\n" + routingTable);

		// Create a node with the template's Config nodes, probe name and port updated

		Element templateInstanceNode2 = makeFilterNodeWithConfig("DYN2_AP2C", "AP2C", "AP2CTest", "COM11");
		System.out.println("Adding filter:" + DocumentTestUtil.asDocString(templateInstanceNode2));
		
		Filter addedRootFilter = null;
		try {
			// Here an exception is only printed: addedRootFilter then stays null, the removal
			// below is skipped, and the route assertion decides the outcome.
			addedRootFilter = PipeFilterConfigurationManager.getInstance().addTemplateInstance("Mux", templateInstanceNode2,null);
		} catch (PipeFilterConfigurationManagerException e) {
			e.printStackTrace();
		}
		// This would make a difference
		routingTable = RoutingTable.getInstance().getRoutingTable();
		System.out.println("RoutingTable 3:\n" + routingTable);

		// Test if the dynamic sensor has been added to the routing table
		Vector<String> dynRouting = RoutingTable.getInstance().getRoute("Output","DYN2_AP2C_Parser");
		assertNotNull("Dynamic sensor not added", dynRouting);
	
		// Now Remove the dynamic sensor
		if (null != addedRootFilter) { // Added to app
			// Removal uses the id of the root filter that addTemplateInstance returned.
			PipeFilterConfigurationManager.getInstance().removeTemplateInstance(addedRootFilter.getId());
		}
		// This would make a difference
		routingTable = RoutingTable.getInstance().getRoutingTable();
		System.out.println("RoutingTable 4:\n" + routingTable);

		Vector<String> dynRemovedRouting = RoutingTable.getInstance().getRoute("Output","DYN2_AP2C_Parser");
		// After removal getRoute must return null for the same source and target, not an empty
		// Vector.
		assertNull("Dynamic sensor not removed", dynRemovedRouting);
		destroyApp();
	}
	
	// Update an attribute of the first element with the given name, for configuring dynamic sensors
	private void updateAttribute(Node updateNode, String nodeName, String attributeName, String newValue) {
		// Only an existing attribute's value is replaced: if the element or the attribute is
		// missing, nothing happens and no attribute is created. The change is made in place, so
		// callers pass clones obtained from getConfigForFilter.
		Node attrNode = XMLUtil.getElementByTagName((Element)updateNode, nodeName);
		if (null != attrNode) {
			NamedNodeMap attributes = attrNode.getAttributes();
			if (null != attributes) {
				Node changeAttribute = attributes.getNamedItem(attributeName);
				if (null!= changeAttribute) {
				changeAttribute.setNodeValue(newValue);
				}
			}
		}
	}

	// Get the Config node for a filterId
	private Node getConfigForFilter(String filterId, Node templateNode) {
		// Returns the Config only when it is the first child element of the matched filter, with
		// the name compared case-insensitively. A Config in any later position, or no matching
		// filter, yields null. Because getFilterInTemplate returns a deep clone, the result
		// belongs to that clone.
		Node configNode = null;
		Node filterNode = getFilterInTemplate(filterId, templateNode);
	
		if (null != filterNode) {
			Node firstChildNode = XMLUtil.getFirstChildElement((Element)filterNode);
			if ((null != firstChildNode) && ("Config".equalsIgnoreCase(firstChildNode.getNodeName()))) { 
				configNode = firstChildNode;
			}
		}
		return configNode;
	}
		
	// Get the FilterNode from the Template
	private Node getFilterInTemplate(String filterId, Node templateNode) {
		// Walks the template by alternating Filter and Pipe elements. At a Filter it compares
		// filterId, ignoring case, with the id attribute, or with template when id is absent. On a
		// mismatch it descends into the Pipe that XMLUtil.getElementByTagName yields, and at a
		// Pipe into the Filter it yields, following only that one element per level. Example:
		// searching "Parser" in Filter id="AP2C" containing a Pipe that holds Filter id="Parser"
		// fails at AP2C, passes through the Pipe and matches the inner Filter.
		Node filterNode = null;
		if ("Filter".equalsIgnoreCase(templateNode.getNodeName())) {
			NamedNodeMap attributes = templateNode.getAttributes();
			if (null != attributes) {
				Node filterAttribute = attributes.getNamedItem("id");
				// A Filter with neither attribute ends the search with null, even if it has
				// children.
				if (null == filterAttribute) {
					filterAttribute = attributes.getNamedItem("template");
				}
				if (null != filterAttribute) {
					if (filterId.equalsIgnoreCase(filterAttribute.getNodeValue())) {
						// A deep clone is returned so callers may edit the Config without changing
						// the template node.
						filterNode = templateNode.cloneNode(true);
					} else if (templateNode.hasChildNodes()) {
						Node pipeNode = XMLUtil.getElementByTagName((Element)templateNode, "Pipe");
						if ( null != pipeNode) {
							filterNode = getFilterInTemplate(filterId, pipeNode);
						}
					}
				}
			}
		} else if ("Pipe".equalsIgnoreCase(templateNode.getNodeName())) {
			Node nextFiltereNode = XMLUtil.getElementByTagName((Element)templateNode, "Filter");
			if (null != nextFiltereNode) {
				filterNode = getFilterInTemplate(filterId, nextFiltereNode);
			}
		}
		return filterNode;
	}
	
	// Create a Filter node referencing the template, with copies of the
	// template's Config nodes where the probe name and port are updated

	private Element makeFilterNodeWithConfig(String filterId, 
		String templateName, String name, String comPort) {
	
		// Every part goes into one fresh document, so the adopted Config nodes and the new Filter
		// element share an owner.
		Document dom = getBuilder().newDocument();
		Element rootElement = dom.createElement("Filter");
		rootElement.setAttribute("id", filterId);		
		rootElement.setAttribute("references", templateName);
		FilterTemplate filterTemplate= PipeFilterConfigurationManager.getInstance().getTemplate(templateName);
		
		if (null != filterTemplate) {
			Node templateNode = filterTemplate.getTemplateNode();
			// The Templates for a legacy sensor and a modern sensor are a bit different
			if (TemplateType.LEGACYSENSORTEMPLATE == filterTemplate.getTemplateType()) {
				// Legacy templates keep the probe name on the template's own Config and the serial
				// port in the SensorComm value of the Parser filter's Config.
				Node templateConfigNode = getConfigForFilter(templateName,templateNode);
				System.out.println("Before:" + DocumentTestUtil.asDocString((Element)templateConfigNode));
				updateAttribute(templateConfigNode, "Probe", "Name", name);
				System.out.println("After:" + DocumentTestUtil.asDocString((Element)templateConfigNode));
				// adoptNode moves the cloned Config into dom so it can be appended to the Filter
				// element.
				rootElement.appendChild(dom.adoptNode(templateConfigNode));
				Node templateConnectionConfigNode = getConfigForFilter("Parser",templateNode);
				updateAttribute(templateConnectionConfigNode, "SensorComm", "value", comPort);
				rootElement.appendChild(dom.adoptNode(templateConnectionConfigNode));
			} else if (TemplateType.SENSORTEMPLATE == filterTemplate.getTemplateType()) {
				// Sensor templates keep the port in the comport attribute of PortSetup inside the
				// Connection filter's Config.
				Node templateConfigNode = getConfigForFilter(templateName,templateNode);
				updateAttribute(templateConfigNode, "Probe", "Name", name);
				rootElement.appendChild(dom.adoptNode(templateConfigNode));
				Node templateConnectionConfigNode = getConfigForFilter("Connection",templateNode);
				updateAttribute(templateConnectionConfigNode, "PortSetup", "comport", comPort);
				rootElement.appendChild(dom.adoptNode(templateConnectionConfigNode));
			}	
		}
		// An unknown template, or any other template type, leaves the Filter without Config
		// children; the returned element is a deep copy owned by dom.
		return (Element)rootElement.cloneNode(true);
	}
	
	/**
	 * Same Filter element as makeFilterNodeWithConfig, but with no Config children.
	 */
	private Element makeFilterNode(String filterId, String templateName) {

		Document dom = getBuilder().newDocument();
		Element rootElement = dom.createElement("Filter");
		rootElement.setAttribute("id", filterId);		
		rootElement.setAttribute("references", templateName);
		return (Element)rootElement.cloneNode(true);
	}

	/**
	 * Builds a Config element carrying a template attribute, with one child element holding one
	 * attribute, in its own document. For example ("AP2C", "Probe", "Name", "X") gives a Config
	 * with a single Probe child whose Name is X.
	 */
	private Node makeConfigNode(String templateName, 
		String configTag, String configAttributeName, String configAttValue) {

		Document dom = getBuilder().newDocument();
		Element configElement = dom.createElement("Config");
		configElement.setAttribute("template", templateName);
		Element subConfigElement = dom.createElement(configTag);
		subConfigElement.setAttribute(configAttributeName, configAttValue);
		configElement.appendChild(subConfigElement);
		return configElement.cloneNode(true);
	}
	
	/**
	 * Turns a load failure into a test failure so callers need no try block; destroyApp below does
	 * the same for teardown.
	 */
	private void setupApp(String fileName, String xsdFile) {	
		try {
			PipeFilterConfigurationManager.getInstance().setupApp(fileName, xsdFile);
		} catch (PipeFilterConfigurationManagerException e) {
			fail(e.getMessage());
		}
	}

	private void destroyApp()  {
		try {
			PipeFilterConfigurationManager.getInstance().destroyApp();
		} catch (PipeFilterConfigurationManagerException e) {
			fail(e.getMessage());
		}
	}

	/**
	 * Creates a namespace-unaware builder on first use. If the factory throws
	 * ParserConfigurationException, builder stays null, null is returned, and the next call tries
	 * again.
	 */
	private static DocumentBuilder getBuilder() {
		if (null == builder) {
			try {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				factory.setNamespaceAware(false);
				builder = factory.newDocumentBuilder();
			} catch (ParserConfigurationException e) {
			}
		}
		return builder;
	}


}
