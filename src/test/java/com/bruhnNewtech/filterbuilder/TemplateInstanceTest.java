/*
 * Tests that the singleton configuration manager builds filter instances from nested templates and
 * proxy filters out of XML configuration files, checking the results through the manager's
 * instance lookup and the singleton routing table. Each test loads one configuration with setupApp
 * against the same schema, and tearDown calls destroyApp after every test because the manager
 * outlives a single test. The last test also adds template instances at run time from elements
 * parsed in memory.
 */
package com.bruhnNewtech.filterbuilder;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Test;
import org.w3c.dom.Element;

/**
 * Templates in templates and proxy filters are built from the configuration file.
 */
public class TemplateInstanceTest {

	private static final String SCHEMA = "../../../com/bruhnNewtech/filterbuilder/xsd/pipe-filter-config_1.xsd";

	@After
	public void tearDown() throws Exception {
		PipeFilterConfigurationManager.getInstance().destroyApp();
	}

	@Test
	public void templatesInTemplates() throws Exception {
		PipeFilterConfigurationManager.getInstance().setupApp(
			"source/test/bruhnNewtech/filterbuilder/sensorserverconfig.xml", SCHEMA);
		// The expected ids follow the nesting: each inner filter's id is its parent's id plus an
		// underscore and its own name.
		for (String id : new String[] {"S1", "S1_Sensor", "S1_Sensor_Parser", "S2", "S2_Sensor", "S2_Sensor_Parser"}) {
			// The id is the message, so a failure names the missing instance.
			assertNotNull(id, PipeFilterConfigurationManager.getInstance().getFilterInstance(id));
		}
		assertNotNull(RoutingTable.getInstance().getRoute("Output", "S2_Sensor_Parser"));
	}

	@Test
	public void proxyFilter() throws Exception {
		PipeFilterConfigurationManager.getInstance().setupApp(
			"source/test/bruhnNewtech/filterbuilder/sensorserverconfig_withproxy.xml", SCHEMA);
		assertNotNull(RoutingTable.getInstance().getRoute("Output", "S1_Sensor_Parser"));
		assertNotNull(RoutingTable.getInstance().getRoute("Logger", "S1_Sensor_Parser"));
	}

	@Test
	public void failedInstanceLeavesNothing() throws Exception {
		PipeFilterConfigurationManager manager = PipeFilterConfigurationManager.getInstance();
		manager.setupApp("source/test/bruhnNewtech/filterbuilder/sensordynamicbaseconfig.xml", SCHEMA);
		try {
			// The pipe holds a proxy to a filter named Nowhere, which the manager must reject.
			manager.addTemplateInstance("Mux", element("<Filter id=\"Broken\" class=\"test.bruhnNewtech.filterbuilder.TestFilter\">"
				+ "<Pipe class=\"com.bruhnNewtech.filterbuilder.filter.SimplePipe\"><Filter proxy=\"Nowhere\"/></Pipe></Filter>"), null);
			fail("proxy to no filter added");
		} catch (PipeFilterConfigurationManagerException e) {
			// A rejected instance must leave no partly built filter registered under its id.
			assertNull(manager.getFilterInstance("Broken"));
		}
		// A valid instance added after the failure shows the manager still works; DYN references
		// AP2C and should yield a DYN_Parser route.
		manager.addTemplateInstance("Mux", element("<Filter id=\"DYN\" references=\"AP2C\"/>"), null);
		assertNotNull(RoutingTable.getInstance().getRoute("Output", "DYN_Parser"));
	}

	private static Element element(String xml) throws Exception {
		// The bytes are encoded as UTF-8 so parsing does not depend on the platform's default
		// charset.
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
			.parse(new ByteArrayInputStream(xml.getBytes("UTF-8"))).getDocumentElement();
	}
}
