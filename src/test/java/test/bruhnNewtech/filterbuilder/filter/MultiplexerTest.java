/*
 * Checks how events are routed through a filter configuration loaded from multiplexer.xml.
 * MultiplexerTestFilter instances append their ids to a shared static trail as events pass through
 * them. Each step clears the trail and builds a one-element DOM whose root may carry a filterId
 * attribute. It then injects that DOM into one named filter through fromNext or fromPrevious,
 * waits 100 ms and compares the trail with an expected string. setUp loads the configuration and
 * tearDown destroys it, so all steps of testMultiplexer run against one configured instance.
 */
package test.bruhnNewtech.filterbuilder.filter;

import com.bruhnNewtech.filterbuilder.PipeFilterConfigurationManager;
import com.bruhnNewtech.filterbuilder.PipeFilterConfigurationManagerException;
import com.bruhnNewtech.filterbuilder.filter.Filter;
import com.bruhnNewtech.filterbuilder.filter.FilterEvent;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import junit.framework.TestCase;

import org.junit.Test;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Tests the data flow from filter to filter.
 *
 */
public class MultiplexerTest extends TestCase {
  private static final String INPUTAA = "InputAA";
  private static final String OUTPUT = "Output";
  /**
   * Expected trail when a request addressed to InputAA enters Output: each filter appends its id
   * plus " -> ", so three hops give "Output -> InputA -> InputAA -> ".
   */
  private static final String RESULT_1 = OUTPUT + " -> InputA -> InputAA -> ";
  private static final String RESULT_2 = OUTPUT + " -> InputB -> ";
  private static final String RESULT_3 = OUTPUT + " -> ";
  /**
   * Reverse path: a response entering InputAA is expected to pass InputA and end at Output.
   */
  private static final String RESULT_4 = INPUTAA + " -> InputA -> " + OUTPUT + " -> ";
  /**
   * Expected when the request names an unknown filter or none at all: InputA, InputAA and InputB
   * are all reached, in that order.
   */
  private static final String RESULT_5 = OUTPUT + " -> InputA -> InputAA -> InputB -> ";
  
  /** {@inheritDoc} */
  protected void setUp() throws Exception {
    try {
      // A load failure becomes a test failure carrying the manager's message rather than an error
      // from setUp.
      PipeFilterConfigurationManager.getInstance().setupApp("source/test/bruhnNewtech/filterbuilder/filter/multiplexer.xml", "../../../../com/bruhnNewtech/filterbuilder/xsd/pipe-filter-config_1.xsd");
    } catch (PipeFilterConfigurationManagerException e) {
      fail(e.getMessage());
    }
  }

  /** {@inheritDoc} */
  protected void tearDown() throws Exception {
    try {
      // Paired with setUp so each test method works on a freshly loaded configuration.
      PipeFilterConfigurationManager.getInstance().destroyApp();
    } catch (PipeFilterConfigurationManagerException e) {
      fail(e.getMessage());
    }

  }
  
  @Test
  public final void testMultiplexer() {
    // Every step clears the trail before injecting, so one step's output never reaches the next
    // step's comparison.
    testNext(INPUTAA, OUTPUT, RESULT_1);
    testNext("InputB", OUTPUT, RESULT_2);
    // "InputC" here and null on the next line both expect RESULT_5, so an unknown id and a missing
    // attribute must route alike.
    testNext("InputC", OUTPUT, RESULT_5);
    testNext(null, OUTPUT, RESULT_5);
    // The reverse trail must end at Output whether the response names Output or names no filter.
    testPrevious(INPUTAA, OUTPUT, RESULT_4);
    testPrevious(INPUTAA, null, RESULT_4);
  }
  
  /**
   * Injects a Response document into the filter named left, as if it came from its predecessor; a
   * non-null right becomes the root's filterId attribute.
   */
  private void testPrevious(String left, String right, String expectedResult) {
    // need the guts of the filter
    Filter inputFilter = PipeFilterConfigurationManager.getInstance().getFilterInstance(left);
    assertNotNull(inputFilter);
    try {
      // Must precede injection because the trail is static and shared by every test filter
      // instance.
      MultiplexerTestFilter.clearTest();
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      DocumentBuilder builder = factory.newDocumentBuilder();
      Document dom = builder.newDocument();
      Element rootElement = dom.createElement("Response");
      if (null != right) {
        rootElement.setAttribute("filterId", right); // Send the filter id in the xml with that
      }
      dom.appendChild(rootElement);
      // Each MultiplexerTestFilter reached appends its id and forwards the event with
      // dispatchNext.
      inputFilter.fromPrevious(new FilterEvent(dom));
      try {
        // Gives dispatch that may run on other threads 100 ms to finish; an interrupt only
        // shortens the wait, and slower delivery leaves a partial trail.
        Thread.sleep(100); // allow 100 milliseconds to execute
      } catch (InterruptedException e) {
      }
      // The match is exact, including the trailing " -> " written by the last filter reached.
      assertEquals(MultiplexerTestFilter.getTestResult(), expectedResult);
    } catch (DOMException e) {
      fail(e.getMessage());
    } catch (ParserConfigurationException e) {
      fail(e.getMessage());
    }   
  }
  
  /**
   * Mirror of testPrevious: injects a Request into the filter named right through fromNext, with
   * left as the optional filterId target.
   */
  private void testNext(String left, String right, String expectedResult) {
    // need the guts of the filter
    Filter outputFilter = PipeFilterConfigurationManager.getInstance().getFilterInstance(right);
    assertNotNull(outputFilter);
    try {
      MultiplexerTestFilter.clearTest();
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      DocumentBuilder builder = factory.newDocumentBuilder();
      Document dom = builder.newDocument();
      Element rootElement = dom.createElement("Request");
      if (null != left) {
        rootElement.setAttribute("filterId", left); // Send the filter id in the xml with that
      }
      dom.appendChild(rootElement);
      // Each MultiplexerTestFilter reached appends its id and forwards the event with
      // dispatchPrevious.
      outputFilter.fromNext(new FilterEvent(dom));
      try {
        Thread.sleep(100); // allow 100 milliseconds to execute
      } catch (InterruptedException e) {
      }
      assertEquals(MultiplexerTestFilter.getTestResult(), expectedResult);
    } catch (DOMException e) {
      fail(e.getMessage());
    } catch (ParserConfigurationException e) {
      fail(e.getMessage());
    }   
  }
  
}
