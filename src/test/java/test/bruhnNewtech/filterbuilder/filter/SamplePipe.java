/*
 * SimplePipe carrying an id; when built with notifyWhenKilled, it records "<id> died..." through
 * FilterTest.appendCloseString on finalization.
 */
package test.bruhnNewtech.filterbuilder.filter;

import com.bruhnNewtech.filterbuilder.filter.Filter;
import com.bruhnNewtech.filterbuilder.filter.SimplePipe;

public class SamplePipe
  extends SimplePipe
{
  private String pipeId = "";
  private boolean notifyWhenKilled = false;

  public SamplePipe(String id, Filter previous, Filter next, boolean notifyWhenKilled) {
    super(previous, next);
    this.pipeId = id;
    this.notifyWhenKilled = notifyWhenKilled;
  }

  public final void finalize()
  {
    try
    {
      // Any Throwable from the superclass finalizer is swallowed so the death notice below is
      // still recorded.
      super.finalize();
    }
    catch (Throwable e)
    {
    }
    if (this.notifyWhenKilled) {
      FilterTest.appendCloseString(this.pipeId + " died...");
    }
  }
}
