/*
 * Filter that passes each event on unchanged in the direction it was travelling, printing its id
 * first, so a chain of TestFilters prints a trace such as "A --> B --> ". Exceptions from
 * dispatching are dropped. The id given to configure becomes filterId, which toString and the
 * trace use.
 */
package test.bruhnNewtech.filterbuilder;

import com.bruhnNewtech.commons.logging.BNLogger;
import com.bruhnNewtech.commons.logging.BNLoggerFactory;
import com.bruhnNewtech.filterbuilder.filter.Filter;
import com.bruhnNewtech.filterbuilder.filter.FilterEvent;
import com.bruhnNewtech.filterbuilder.filter.PipeException;
import com.bruhnNewtech.testutils.DocumentTestUtil;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class TestFilter extends Filter {

	private BNLogger logger = BNLoggerFactory.getLogger(TestFilter.class);

	public final void fromNext(FilterEvent event) {
		// Send up stream
		System.out.print(filterId + " --> ");
		try {
			dispatchPrevious(event, true);
		} catch (PipeException e) {
		}
	}

	public final void fromPrevious(FilterEvent event) {
		// Send down stream
		System.out.print(filterId + " --> ");
		try {
			dispatchNext(event, true);
		} catch (PipeException e) {
		}
	}

	public final void configure(final String id, final Node configNode) {
		super.configure(id, configNode);
				
		// The Config is rendered to text only when it exists and debug logging is on.
		if ((null != configNode) && logger.isDebugEnabled()) {
			String configStr = DocumentTestUtil.asDocString((Element)configNode);
			logger.debug("Filter:" + id + " Config:\n" + configStr);
		}
		filterId = id;
	}

	/**
	 * Precise identifictaion of the TestFilter
	 *
	 * @return Filter name
	 */
	public final String toString() {
		return filterId;
	}
	
    protected final void pipeRemoved()  {
        // Logs only once the filter has neither next nor previous pipes left.
        if ( nextPipes.size() == 0 && previousPipes.size() == 0 ) {
        	// Use this part if anything is to be cleaned up
        	if (logger.isDebugEnabled()) {
        		logger.debug("Filter " + this.getId() + " released, clean up");
        	}
        }
        
    }

}
