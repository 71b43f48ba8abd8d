package test.bruhnNewtech.filterbuilder.filter;

import com.bruhnNewtech.filterbuilder.filter.RequestResponseUtility;
import com.bruhnNewtech.filterbuilder.testutils.BasicTestFilter;
import com.bruhnNewtech.testutils.DocumentComparisonUtil;

import java.util.ArrayList;

import org.junit.Test;
import org.w3c.dom.Document;

/**
 * Test the RequestResponseUtility class.
 */
public class RequestResponseUtilityTest extends BasicTestFilter {
  /**
   * The list is static, and every constructor call replaces it.
   */
  private static ArrayList<String> ignoreList = null;

  public RequestResponseUtilityTest()  {
    /* Create an XPath expression list to ignore when comparing the reference doc to the response doc.
     * Ignore any attributes with the name time
     */
    ignoreList = new ArrayList<String>();
    // Matches a time attribute at any depth. Its value differs on every run and would break the
    // comparison.
    ignoreList.add(".*/@time");
  }
  
  @Test
  public void testCreateErrorResponse() throws Exception {
     Document reqDoc = RequestResponseUtility.createRequest("0.0.0.0", "1.1.1.1", "TestMe", "MyFilter");
     Document resDoc = RequestResponseUtility.createErrorResponse(reqDoc, "My first error ever");

     // compare resdoc to refdoc to assert it across test runs
     Document refDoc = this.getReferenceDocument("CreateErrorResponse");
     
     // The response is compared with the stored "CreateErrorResponse" reference document, skipping
     // the paths in ignoreList.
     DocumentComparisonUtil.compareDocuments(refDoc, resDoc, ignoreList, true);
  }

  
}
