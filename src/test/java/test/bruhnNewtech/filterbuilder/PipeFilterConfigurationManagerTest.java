/*
 * Each test runs setupApp on the singleton PipeFilterConfigurationManager with one configuration
 * file and the shared schema path, then calls destroyApp in a finally block, so no test leaves the
 * manager loaded for the next. A PipeFilterConfigurationManagerException from either call fails
 * the test. The cases with a nonexistent, empty or null file therefore pass only when setupApp
 * does not throw that exception for them.
 */
package test.bruhnNewtech.filterbuilder;

import com.bruhnNewtech.filterbuilder.PipeFilterConfigurationManager;
import com.bruhnNewtech.filterbuilder.PipeFilterConfigurationManagerException;

import junit.framework.TestCase;

public class PipeFilterConfigurationManagerTest extends TestCase {

	public final void testSetupAppWithValidFile() {
		testSetupApp("source/test/bruhnNewtech/filterbuilder/validfile.xml", "../../../com/bruhnNewtech/filterbuilder/xsd/pipe-filter-config_1.xsd");
	}

	public final void testSetupAppWithNoFilters() {
		testSetupApp("source/test/bruhnNewtech/filterbuilder/nofilters.xml", "../../../com/bruhnNewtech/filterbuilder/xsd/pipe-filter-config_1.xsd");
	}

	public final void testSetupAppWithHeaderOnlyFile() {
		testSetupApp("source/test/bruhnNewtech/filterbuilder/headeronly.xml", "../../../com/bruhnNewtech/filterbuilder/xsd/pipe-filter-config_1.xsd");
	}

	public final void testSetupAppWithUnconnectedPipe() {
		testSetupApp("source/test/bruhnNewtech/filterbuilder/unconnectedpipe.xml", "../../../com/bruhnNewtech/filterbuilder/xsd/pipe-filter-config_1.xsd");
	}
	
	// Test non existing file
	public final void testSetupAppWithNonExistingFile() {
		testSetupApp("nonexistingfile.xml", "../../../com/bruhnNewtech/filterbuilder/xsd/pipe-filter-config_1.xsd");
	}

	public final void testSetupAppWithEmptyFile() {
		testSetupApp("source/test/bruhnNewtech/filterbuilder/emptyfile.xml", "../../../com/bruhnNewtech/filterbuilder/xsd/pipe-filter-config_1.xsd");
	}
	
	// Test null file
	public final void testSetupAppWithNullFile() {
		// Null is passed for the schema as well as for the file.
		testSetupApp(null,null);
	}

	public final void testSetupAppWithTemplatesInTemplates() {
		testSetupApp("source/test/bruhnNewtech/filterbuilder/sensorserverconfig.xml", "../../../com/bruhnNewtech/filterbuilder/xsd/pipe-filter-config_1.xsd");
		}

	public final void testSetupAppWithProxyFilters() {
		testSetupApp("source/test/bruhnNewtech/filterbuilder/sensorserverconfig_withproxy.xml", "../../../com/bruhnNewtech/filterbuilder/xsd/pipe-filter-config_1.xsd");
		}
	private void testSetupApp(String fileName, String xsdFile) {	
		try {
			PipeFilterConfigurationManager.getInstance().setupApp(fileName, xsdFile);
		} catch (PipeFilterConfigurationManagerException e) {
			fail(e.getMessage());
		} finally {
			try {
				PipeFilterConfigurationManager.getInstance().destroyApp();
			} catch (PipeFilterConfigurationManagerException e) {
				fail(e.getMessage());
			}
	    }
	}

}
