/*
 * Test filter that records its id followed by " -> " in one static StringBuilder shared by all
 * instances, then forwards the event onward in the same direction. Tests reset the trail with
 * clearTest and read it with getTestResult.
 */
package test.bruhnNewtech.filterbuilder.filter;

import com.bruhnNewtech.filterbuilder.filter.Configurable;
import com.bruhnNewtech.filterbuilder.filter.Filter;
import com.bruhnNewtech.filterbuilder.filter.FilterEvent;
import com.bruhnNewtech.filterbuilder.filter.PipeException;

import org.w3c.dom.Node;

/**
 * Test filter used by the MultiplexerTest class.
 */
public class MultiplexerTestFilter extends Filter implements Configurable {
  
  /**
   * Static, so one trail spans every instance; clearTest replaces the builder rather than emptying
   * it.
   */
  private static StringBuilder testResult = new StringBuilder();
  
  public MultiplexerTestFilter() {
    this("");
  }
  
  public MultiplexerTestFilter(String id) {
    super(id);
  }
  
  /** {@inheritDoc} */
  @Override
  public void fromNext(FilterEvent event) {
    testResult.append(filterId + " -> ");
    try {
      // A PipeException is dropped, so when forwarding fails the trail simply ends at this filter.
      dispatchPrevious(event, true);
    } catch (PipeException e) {
    }   
  }

  /** {@inheritDoc} */
  @Override
  public void fromPrevious(FilterEvent event) {
    testResult.append(filterId + " -> ");
    try {
      dispatchNext(event, true);
    } catch (PipeException e) {
    }    
  }

  /** {@inheritDoc} */
  @Override
  public void configure(String id, Node configNode) {
    // The configured id replaces the empty one from the no-argument constructor and is what the
    // trail records.
    filterId = id;
  }

  public static void clearTest() {
    testResult = new StringBuilder();
  }
  
  public static String getTestResult() {
    return testResult.toString();
  }
  
}
