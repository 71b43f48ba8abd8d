/*
 * ThreadedFilter subclass whose processEvent handles queued events by direction. It appends its id
 * to FilterTest's command string and traces how many milliseconds the event waited since its
 * timestamp. It then forwards the event the same way, dropping any PipeException. cleanUp records
 * "<id> died...".
 */
package test.bruhnNewtech.filterbuilder.filter;

import com.bruhnNewtech.filterbuilder.filter.PipeException;
import com.bruhnNewtech.filterbuilder.filter.ThreadedFilter;

import java.util.Date;

public class SampleThreadedFilter
  extends ThreadedFilter
{
  public SampleThreadedFilter(String id)
  {
    super(id);
    FilterTest.trace(this.filterId + " running...");
  }

  protected final void processEvent(ThreadedFilter.QueueElement event)
  {
    // Every direction other than NEXT is handled as travelling back and forwarded to the previous
    // filter.
    if (event.getDirection() == ThreadedFilter.Direction.NEXT) {
      FilterTest.appendCommandString(" -> " + this.filterId, false);
      Date d = new Date();
      // Wait time is now minus the queue timestamp in milliseconds, e.g. 1005 - 1000 gives 5.
      FilterTest.trace(this.filterId + ": " + (d.getTime() - event.getTimeStamp()));
      try
      {
        dispatchNext(event.getEvent(), true);
      }
      catch (PipeException e)
      {
      }
    }
    else
    {
      FilterTest.appendCommandString(this.filterId + " <- ", true);
      Date d = new Date();
      FilterTest.trace(this.filterId + ": " + (d.getTime() - event.getTimeStamp()));
      try {
        dispatchPrevious(event.getEvent(), true);
      }
      catch (PipeException e) {
      }
    }
  }

  protected final void cleanUp() {
    FilterTest.appendCloseString(this.filterId + " died...");
    FilterTest.trace(this.filterId + " cleanUp...");
  }
}
