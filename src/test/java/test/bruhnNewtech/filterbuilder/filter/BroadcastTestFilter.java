/*
 * Test filter that, once configured, emits broadcast events on a one-thread scheduler, first after
 * one second and then every requestTime seconds. Each event is a broadcast document from
 * RequestResponseUtility, with a Payload of twenty identical Data elements appended to its first
 * child, and is sent through dispatchNext. Dispatch failures are only printed. Events arriving
 * from either side are ignored. Subscriber changes are printed and counted so a test can read the
 * count.
 */
package test.bruhnNewtech.filterbuilder.filter;

import com.bruhnNewtech.filterbuilder.filter.Filter;
import com.bruhnNewtech.filterbuilder.filter.FilterEvent;
import com.bruhnNewtech.filterbuilder.filter.PipeException;
import com.bruhnNewtech.filterbuilder.filter.RequestResponseUtility;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class BroadcastTestFilter extends Filter implements Runnable {

	/**
	 * Period in seconds. It is read only when startAutoBroadcaster schedules the task, so later
	 * changes have no effect on a running schedule.
	 */
	private long requestTime = 1;
	/**
	 * Null until startAutoBroadcaster runs, so stopAutoBroadcaster must be called after it.
	 */
	private ScheduledThreadPoolExecutor requestExecutor = null;
	
	private int nrOfSubscribers = 0;
	
	public BroadcastTestFilter() {
		this("");
	}
	
    public BroadcastTestFilter(String id) {
        super(id);
    }
    
    public void startAutoBroadcaster(){
    	requestExecutor = new ScheduledThreadPoolExecutor(1);
        requestExecutor.scheduleAtFixedRate(this, 1, requestTime, TimeUnit.SECONDS);
    }
    
    public void stopAutoBroadcaster(){
    	requestExecutor.shutdown();
    }
    
	@Override
	public void run() {
		sendBroadCast();
	}
    
    public void sendBroadCast(){
		Document eventDoc = RequestResponseUtility.createBroadcast(this.filterId);

		Element payloadElem = eventDoc.createElement("Payload");
		for (int i = 0; i < 20; i++) {
			Element dataElem = eventDoc.createElement("Data");
			dataElem.setTextContent("Just some test stuff - ABCDEFGHIJKLMNOPQRSTUVWXYZ");
			payloadElem.appendChild(dataElem);
		}

		eventDoc.getFirstChild().appendChild(payloadElem);
		FilterEvent analyzerEvent = new FilterEvent(eventDoc);
		try {
			super.dispatchNext(analyzerEvent, true);
		} catch (PipeException e) {
			System.out.println(e.toString());
		}
    }
        
	@Override
	public void fromNext(FilterEvent event) {		
	}
	
	@Override
	public void fromPrevious(FilterEvent event) {		
	}
	
    public void configure(String id, Node configNode){
    	this.filterId = id;
    	this.startAutoBroadcaster();
    }

    public void subscriberAdded(String subscriberId){
    	super.subscriberAdded(subscriberId);
    	System.out.println("Subscriber Added: " + subscriberId);
    	// The count moves once per call whatever the id, so adding the same subscriber twice
    	// counts twice.
    	nrOfSubscribers += 1;	
    }
    
    public void subscriberRemoved(String subscriberId){
    	super.subscriberRemoved(subscriberId);
    	System.out.println("Subscriber Removed: " + subscriberId);
    	nrOfSubscribers -= 1;	
    }
    
    public int getNrOfSubscribers(){
    	return nrOfSubscribers;
    }

}
