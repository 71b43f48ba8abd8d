/*
 * Test filter that marks its path in the event document, on the first element named
 * FilterTest.ELEMENT_TAG. For events coming back it prepends its id, and for events going forward
 * it appends it, then passes the event on and ignores any dispatch failure. It can also send to a
 * named receiver. When built with notifyWhenKilled, it reports its own finalization to FilterTest.
 */
package test.bruhnNewtech.filterbuilder.filter;

import com.bruhnNewtech.filterbuilder.filter.Configurable;
import com.bruhnNewtech.filterbuilder.filter.Filter;
import com.bruhnNewtech.filterbuilder.filter.FilterEvent;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SampleFilter
  extends Filter
  implements Configurable
{
  /**
   * When true, finalize records "<id> died..." through FilterTest.appendCloseString.
   */
  private boolean notifyWhenKilled = false;

  public SampleFilter()
  {
  }

  public SampleFilter(String id, boolean notifyWhenKilled)
  {
    this.filterId = id;
    this.notifyWhenKilled = notifyWhenKilled;
  }

  public final void finalize()
    throws Throwable
  {
    if (this.notifyWhenKilled) {
      FilterTest.appendCloseString(this.filterId + " died...");
    }
    super.finalize();
  }

  public final String toString()
  {
    return this.filterId;
  }

  public final void fromNext(FilterEvent event)
  {
    Document doc = event.getEventData();
    // The document must contain that element; otherwise elem is null and the attribute read throws
    // NullPointerException outside the try.
    Element elem = (Element)doc.getElementsByTagName(FilterTest.ELEMENT_TAG).item(0);
    String s = elem.getAttribute(FilterTest.ATTRIBUTE_TAG);
    // Example: attribute "C -> D" arriving at filter B becomes "B <- C -> D".
    s = this.filterId + " <- " + s;
    elem.setAttribute(FilterTest.ATTRIBUTE_TAG, s);
    try {
      dispatchPrevious(event, true);
    } catch (Exception e) {
    }
  }

  public final void fromPrevious(FilterEvent event)
  {
    Document doc = event.getEventData();
    Element elem = (Element)doc.getElementsByTagName(FilterTest.ELEMENT_TAG).item(0);
    String s = elem.getAttribute(FilterTest.ATTRIBUTE_TAG);
    // getAttribute yields an empty string when the attribute is absent, so a first filter B writes
    // " -> B"; "A" at B becomes "A -> B".
    s = s + " -> " + this.filterId;
    elem.setAttribute(FilterTest.ATTRIBUTE_TAG, s);
    FilterTest.trace(this.filterId + ": fromPrevious, doc:" + event.getEventData());
    try {
      dispatchNext(event, true);
    } catch (Exception e) {
    }
  }

  public final void configure(String id, Node config) {
    this.filterId = id;
  }

  /**
   * Unlike fromNext and fromPrevious, failures here are passed to FilterTest.trace instead of
   * being dropped silently.
   */
  public final void sendToPrevious(String receiver, FilterEvent event) {
    try {
      dispatchPrevious(receiver, event, true);
    } catch (Exception e) {
      FilterTest.trace(e.toString());
    }
  }

  public final void sendTo(String receiver, FilterEvent event)
  {
    try {
      dispatch(receiver, event, true);
    } catch (Exception e) {
      FilterTest.trace(e.toString());
    }
  }
}
