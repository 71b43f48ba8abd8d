package com.bruhnNewtech.filterbuilder;

import com.bruhnNewtech.commons.logging.BNLogger;
import com.bruhnNewtech.commons.logging.BNLoggerFactory;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Settings kept in an XML file: each path segment is an element under a Properties root, with the
 * value and the default of the setting as its value and default attributes.
 */
public class PropertyStorage {

	private static final BNLogger logger = BNLoggerFactory.getLogger(PropertyStorage.class);

	private static final String ROOT = "Properties";
	private static final String VALUE = "value";
	private static final String DEFAULT = "default";

	private static String configFile = null;
	private static long saveDelay = 0;
	private static PropertyStorage instance = null;

	private Document document = null;
	private Timer saveTimer = null;

	/**
	 * A setting.
	 */
	public final class Property {

		private final Element element;

		private Property(Element element) {
			this.element = element;
		}

		/**
		 * @return the value
		 */
		public String getValue() {
			synchronized (PropertyStorage.this) {
				return element.getAttribute(VALUE);
			}
		}

		/**
		 * @return the default value
		 */
		public String getDefaultValue() {
			synchronized (PropertyStorage.this) {
				return element.getAttribute(DEFAULT);
			}
		}

		/**
		 * Change the value; the file is saved a while later.
		 *
		 * @param value the new value
		 */
		public void setValue(String value) {
			synchronized (PropertyStorage.this) {
				element.setAttribute(VALUE, value);
				scheduleSave();
			}
		}
	}

	/**
	 * Reads the file of setConfig, if it exists.
	 */
	protected PropertyStorage() {
		File file = new File(configFile);
		try {
			if (file.exists()) {
				document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
			} else {
				document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
				document.appendChild(document.createElement(ROOT));
			}
		} catch (Exception e) {
			throw new IllegalStateException("Property file " + configFile + " can't be read", e);
		}
	}

	/**
	 * Set the file of the settings.
	 *
	 * @param file the file
	 * @param saveDelayMs how long after a change the file is saved, in milliseconds
	 */
	public static synchronized void setConfig(String file, long saveDelayMs) {
		configFile = file;
		saveDelay = saveDelayMs;
	}

	/**
	 * @return the storage of the file of setConfig
	 */
	public static synchronized PropertyStorage getInstance() {
		if (null == instance) {
			instance = new PropertyStorage();
		}
		return instance;
	}

	/**
	 * Drop the instance and any save that is due.
	 */
	protected static synchronized void releaseInstance() {
		if (null != instance) {
			synchronized (instance) {
				if (null != instance.saveTimer) {
					instance.saveTimer.cancel();
				}
			}
			instance = null;
		}
	}

	/**
	 * @param path the path of the setting, such as /System/Name
	 * @return the setting; a new one is empty
	 */
	public Property getProperty(String path) {
		return getProperty(path, "");
	}

	/**
	 * @param path the path of the setting, such as /System/Name
	 * @param defaultValue the default of a new setting, also its value
	 * @return the setting
	 */
	public synchronized Property getProperty(String path, String defaultValue) {
		Element element = document.getDocumentElement();
		for (String name : path.split("/")) {
			if (!name.isEmpty()) {
				element = getChild(element, name);
			}
		}
		if (!element.hasAttribute(VALUE)) {
			element.setAttribute(VALUE, defaultValue);
			element.setAttribute(DEFAULT, defaultValue);
			scheduleSave();
		}
		return new Property(element);
	}

	private Element getChild(Element parent, String name) {
		for (Node child = parent.getFirstChild(); null != child; child = child.getNextSibling()) {
			if (name.equals(child.getNodeName())) {
				return (Element) child;
			}
		}
		return (Element) parent.appendChild(document.createElement(name));
	}

	private void scheduleSave() {
		if (null == saveTimer) {
			saveTimer = new Timer("PropertyStorage save", true);
			saveTimer.schedule(new TimerTask() {
				public void run() {
					save();
				}
			}, saveDelay);
		}
	}

	/**
	 * Write the file, making its folder.
	 */
	public synchronized void save() {
		if (null != saveTimer) {
			saveTimer.cancel();
			saveTimer = null;
		}
		File file = new File(configFile);
		try {
			File folder = file.getAbsoluteFile().getParentFile();
			if (null != folder) {
				folder.mkdirs();
			}
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.transform(new DOMSource(document), new StreamResult(file));
		} catch (Exception e) {
			logger.error("Property file " + configFile + " can't be written", e);
		}
	}
}
