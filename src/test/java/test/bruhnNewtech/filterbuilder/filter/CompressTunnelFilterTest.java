/*
 * Runs the shared BasicTestFilter harness against a CompressTunnelFilter twice, once with analyzer
 * output and once with compressed analyzer output. The two tests pass their direction arguments in
 * swapped order. Both tests share one ignore list for time and messageId attributes.
 */
package test.bruhnNewtech.filterbuilder.filter;

import com.bruhnNewtech.filterbuilder.filter.CompressTunnelFilter;
import com.bruhnNewtech.filterbuilder.filter.PipeException;
import com.bruhnNewtech.filterbuilder.testutils.BasicTestFilter;

import java.util.ArrayList;

import org.junit.BeforeClass;
import org.junit.Test;

public class CompressTunnelFilterTest extends BasicTestFilter {
	
	private static final String ANALYZER_OUTPUT =  "analyzer_output_1";
	private static final String COMPRESSEDANALYZER_OUTPUT =  "compressedanalyzer_output_1";
	private static ArrayList<String> ignoreList = null;

	
	public CompressTunnelFilterTest() {
		CompressTunnelFilter compressTunnel = new CompressTunnelFilter();
		try {
			// Set in the constructor, so each test instance that JUnit creates gets its own
			// filter.
			super.setFilterToBeTested(compressTunnel);
		} catch (PipeException e) {
		}
	}
	
	
	@BeforeClass
	public final static void initTestClass() throws Exception{
		ignoreList = new ArrayList<String>();
		ignoreList.add(".*/@time");
		ignoreList.add(".*/@messageId");

	}

	@Test
	public final void testCompressXML() throws Exception {
		performSimpleTest(ANALYZER_OUTPUT, Direction.NEXT, Direction.PREVIOUS, ignoreList, 1000, false);
	}

	@Test
	public final void testDecompressXML() throws Exception {
		performSimpleTest(COMPRESSEDANALYZER_OUTPUT, Direction.PREVIOUS, Direction.NEXT, ignoreList, 1000, false);		
	}
	
}
