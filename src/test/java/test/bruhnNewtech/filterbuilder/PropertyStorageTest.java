/*
 * Checks the PropertyStorage singleton, which is configured with setConfig before getInstance and
 * hands out Property objects by slash-separated path, each with a value and a default. Each test
 * ends with releaseInstance, so the next setConfig acts on a new instance. testMakeFile saves
 * ./generated/config2.xml with value TestValNew and default TestVal, the same pair
 * testStorageWithFile expects to read back. When that file is absent, testStorageWithFile copies a
 * fixture instead, and it deletes the file at the end.
 */
package test.bruhnNewtech.filterbuilder;

import com.bruhnNewtech.commons.util.FileUtil;
import com.bruhnNewtech.filterbuilder.PropertyStorage;

import java.io.File;
import java.io.IOException;

import org.junit.Assert;
import org.junit.Test;

public class PropertyStorageTest {
	
	private static final String CONFIG2_XML = "./generated/config2.xml";

	private static final String CONFIG3_XML = "./generated/config3.xml";

	/**
	 * Formats p as value|default, or "null" for a missing property, then compares; a value of "11"
	 * with an empty default gives "11|".
	 */
	private boolean out(String s, PropertyStorage.Property p){
		String res = null;
		if (p == null) {
			res = "null";
		} else {
			res = p.getValue() + '|'+p.getDefaultValue();
		}
		return res.equals(s);
	}

	
	/**
	 * Lets test code reach PropertyStorage.releaseInstance through a subclass.
	 */
	private static final class TestPropertyStorage extends PropertyStorage {
		
		/** Don't use this operation in the production code! */
		public static void releaseInstance()  {
			PropertyStorage.releaseInstance();
		}
		
		
	}
	
	@Test
	public final void testStorageNoFile(){
		PropertyStorage.setConfig("edrw/config.xml", 10000);
		// A path looked up with no default gives an empty value and an empty default, hence "|".
		Assert.assertTrue(out("|", PropertyStorage.getInstance().getProperty("/System")));
		Assert.assertTrue(out("22|22", PropertyStorage.getInstance().getProperty("/System/ORGIDDFT_1", "22")));
		PropertyStorage.Property p = PropertyStorage.getInstance().getProperty("/a/b");
		Assert.assertTrue(out("|", p));
		p.setValue("11");
		Assert.assertTrue(out("11|", p));
		p = PropertyStorage.getInstance().getProperty("/a/b/c", "-");
		p = PropertyStorage.getInstance().getProperty("/a.b/b.b/c", "-");
		p.setValue("11");
		// This path differs from the one set to "11" only in letter case. The expected "-|-" shows
		// that the stored value is not found, so lookups are case-sensitive.
		p = PropertyStorage.getInstance().getProperty("/A.b/b.B/c", "-");
		Assert.assertTrue(out("-|-", p));
		
		TestPropertyStorage.releaseInstance();
	}
	
	
	
	@Test
	public final void testMakeFile() {
		File f = new File(CONFIG2_XML);
		if (f.exists()) {
			f.delete();
		}
		f = null;
		PropertyStorage.setConfig(CONFIG2_XML, 10);
		PropertyStorage propS = PropertyStorage.getInstance();
		// Registering the default first lets the later lookup without a default keep TestVal as
		// the default.
		propS.getProperty("/test", "TestVal");
		PropertyStorage.Property prop = propS.getProperty("/test");
		prop.setValue("TestValNew");
		
		String ans = prop.getValue();
		Assert.assertEquals("TestValNew", ans);
		ans = prop.getDefaultValue();
		Assert.assertEquals("TestVal", ans);
		propS.save();
		
		TestPropertyStorage.releaseInstance();
	}
	
	
	@Test
	public final void testStorageWithFile() throws IOException {
		
		File toFile   = new File(CONFIG2_XML);
		
		// An existing file is reused, so output left by testMakeFile is read; otherwise the
		// fixture copy supplies the values.
		if (!toFile.exists()) {
			File fromFile = new File("./source/test/bruhnNewtech/filterbuilder/inp/config2.xml");
			FileUtil.copyFile(fromFile, toFile);
		}
		
		PropertyStorage.setConfig(CONFIG2_XML, 10);
		PropertyStorage propS = PropertyStorage.getInstance();
		PropertyStorage.Property prop = propS.getProperty("/test");
		
		String ans = prop.getValue();
		Assert.assertEquals("TestValNew", ans);
		ans = prop.getDefaultValue();
		Assert.assertEquals("TestVal", ans);
		propS.save();
		TestPropertyStorage.releaseInstance();
		
		File f = new File(CONFIG2_XML);
		if (f.exists()) {
			f.delete();
		}
		f = null;
	}
	
	@Test
	public final void testStorageWithDashInName() {
		File f = new File(CONFIG3_XML);
		if (f.exists()) {
			f.delete();
		}
		f = null;

		PropertyStorage.setConfig(CONFIG3_XML, 10);
		PropertyStorage propS = PropertyStorage.getInstance();
		
		// A dash inside the path name must still yield a property.
		PropertyStorage.Property prop = propS.getProperty("/test-test", "TestVal");

		Assert.assertNotNull(prop);
		prop.setValue("TestVal-New");
		
		String ans = prop.getValue();
		Assert.assertEquals("TestVal-New", ans);
		ans = prop.getDefaultValue();
		Assert.assertEquals("TestVal", ans);
		propS.save();
		
		TestPropertyStorage.releaseInstance();
	}
	
}
