package test.bruhnNewtech.sensorserver.filter;

import com.bruhnNewtech.commons.logging.BNLogger;
import com.bruhnNewtech.commons.logging.BNLoggerFactory;
import com.bruhnNewtech.filterbuilder.filter.Filter;
import com.bruhnNewtech.filterbuilder.filter.FilterEvent;
import com.bruhnNewtech.filterbuilder.filter.PipeException;
import com.bruhnNewtech.testutils.DocumentTestUtil;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A test filter used for test of the SensorServer.
 * The test filter has the following configuration attributes:
 *   <ul>
 * 	   <li><code>id</code> - the filter instance. The id is used in the <code>toString</code> method.</li>
 *   </ul>
 */
public class SensorTestFilter extends Filter {
    
    /** The logger. */
    private BNLogger logger = BNLoggerFactory.getLogger(SensorTestFilter.class);
    
	/**
     * {@inheritDoc}
     * Dispatches the event to the previous junction.
     */
    @Override
    public final void fromNext(FilterEvent event) {
    	// print, not println, so successive test filters chain on one line as "a --> b --> ".
    	System.out.print(this.filterId + " --> ");
    	try {
			// With no previous pipe the PipeException is swallowed and the event is silently
			// dropped.
			dispatchPrevious(event, true);
		} catch (PipeException e) {
			// no pipe means no problem
		}
    }
    
    /**
     * {@inheritDoc}
     * Dispatches the event to the next junction.
     */
    public final void fromPrevious(FilterEvent event) {
    	System.out.print(this.filterId + " --> ");
    	try {
			dispatchNext(event, true);
		} catch (PipeException e) {
			// no pipe means no problem
		}
    }
    
	/**
     * {@inheritDoc}
     * Configures the filter instance.
     */
    @Override
    public final void configure(String id, Node config) {
        // filterId is assigned only after the pause below, so toString reflects the new id only
        // once configure returns.
        super.configure(id, config);
        if (null != config && logger.isDebugEnabled()) {
        	String configStr = DocumentTestUtil.asDocString((Element) config);
        	logger.debug("Filter:" + id + " Config:\n" + configStr);
        	
        }
        // An interrupt here is only logged, and the interrupt status is not restored.
        try {
        	//wait a bit to prohibit 'jumping the gun'
			Thread.sleep(200);
		} catch (InterruptedException e) {
			if (logger.isDebugEnabled()) {
				logger.debug(e.toString());
			}
		}
        this.filterId = id;
    }
         
	/**
	 * {@inheritDoc}
     * Returns the id of the filter instance.
     * @return The name of the filter instance
     */
    @Override
    public final String toString() {
        return this.filterId;
    }

    /**
     * {@inheritDoc}
     * Called when a pipe is removed.
     */
    protected final void pipeRemoved() {
    	// Cleanup runs only when the last pipe on both sides is gone. The pause blocks whoever
    	// removed the pipe for 2 seconds.
    	if (this.nextPipes.size() == 0 && this.previousPipes.size() == 0) { //filter is being 'released', clean up
    		try {
    			//wait a bit to allow desynchronization from other filters dispatches
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				if (logger.isDebugEnabled()) {
					logger.debug(e.toString());
				}
			}
    		
	    	if (logger.isDebugEnabled()) {
	    		logger.debug("Filter " + this.getId() + " released, clean up");
	    	}
    	}
    }
}
