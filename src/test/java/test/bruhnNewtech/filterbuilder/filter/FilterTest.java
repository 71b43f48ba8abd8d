/*
 * Builds a graph of six sample filters joined by six sample pipes and checks which filters an
 * event visits. It reads the flow attribute on a one-element document, which the filters extend as
 * the event passes, or, for threaded filters, the static commandString. Each test first fills the
 * instance fields, through createFiltersAndPipes or its own construction, then sends one event or
 * closes the pipes. The static closeList and commandString are shared state filled through
 * appendCloseString and appendCommandString. The destruction tests drop every reference, request
 * garbage collection and compare the recorded death messages with the expected set.
 */
package test.bruhnNewtech.filterbuilder.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bruhnNewtech.filterbuilder.filter.Filter;
import com.bruhnNewtech.filterbuilder.filter.FilterEvent;
import com.bruhnNewtech.filterbuilder.filter.Pipe;
import com.bruhnNewtech.filterbuilder.filter.PipeException;
import com.bruhnNewtech.filterbuilder.filter.ThreadedFilter;

import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/*
 * This Test case tests Construction/Destruction of Pipes and Filters aswell as total DataFlow through an
 * example pipe line of the filters F1 to F6 linked by the pipes p13, p23, p34, p35, p46 and p56.
 * Also Explicit communication superimposed on Left To Right associative chain is also tested.
 */


public class FilterTest {
    
    /**
     * When true, trace prints its messages; when false it prints nothing.
     */
    public static final boolean DEBUG = false;
    
    public static final String ELEMENT_TAG = "TAG";
    public static final String ATTRIBUTE_TAG = "flow";
    /**
     * Depth-first order from F6: F4, then F3, then F3's next filters F1 and F2; then F6's other
     * next filter F5, which reaches F3, F1 and F2 again.
     */
    private static final String LEFT_RESULT = "Start -> F6 -> F4 -> F3 -> F1 -> F2 -> F5 -> F3 -> F1 -> F2";
    /**
     * Read right to left: F1 goes back to F3, F3 to both F4 and F5, and each of those to F6, so F6
     * appears twice and F2 never appears.
     */
    private static final String RIGHT_RESULT = "F6 <- F5 <- F6 <- F4 <- F3 <- F1 <- Start";
    /**
     * The same route with p34 closed, so F3 can only reach F5 and then F6.
     */
    private static final String PIPE_CLOSED_RESULT = "F6 <- F5 <- F3 <- F1 <- Start";
    /**
     * F3 does not appear: the event goes straight to F5 and then on to F6.
     */
    private static final String EXPLICIT_COMMUNICATION = "F6 <- F5 <- Start";
    
    private static final String START = "Start";
    
    private static final String F1_ID = "F1";
    private static final String F2_ID = "F2";
    private static final String F3_ID = "F3";
    private static final String F4_ID = "F4";
    private static final String F5_ID = "F5";
    private static final String F6_ID = "F6";
    
    private static final String P13_ID = "p13";
    private static final String P23_ID = "p23";
    private static final String P34_ID = "p34";
    private static final String P46_ID = "p46";
    private static final String P35_ID = "p35";
    private static final String P56_ID = "p56";
    
    /**
     * A sorted set, so equality with the expected set ignores the order of deaths and collapses
     * repeats. It is static and keeps its entries between tests in one run unless cleared, as
     * testThreadedFilter does.
     */
    private static SortedSet<String> closeList = new TreeSet<String>();
    /**
     * Guarded by the FilterTest class lock in appendCommandString; testThreadedFilter resets it to
     * Start.
     */
    private static String commandString = "";

    
    private Filter f1 = null;
    private Filter f2 = null;
    private Filter f3 = null;
    private Filter f4 = null;
    private Filter f5 = null;
    private Filter f6 = null;
    
    private Pipe p13 = null;
    private Pipe p23 = null;
    private Pipe p34 = null;
    private Pipe p35 = null;
    private Pipe p46 = null;
    private Pipe p56 = null;
    
    private Document doc = null;
    private Element element = null;
    
    
    /**
     * Locks the set, since additions may come from several threads.
     */
    public static void appendCloseString(String appendStr){
        synchronized(closeList){
            closeList.add(appendStr);
        }
    }
    
    /**
     * With first true the text goes in front, otherwise behind; for example, with Start held,
     * prepending "F1 <- " gives "F1 <- Start".
     */
    public static void appendCommandString(String appendStr, boolean first){
        synchronized(FilterTest.class){
            if (first)
                commandString = appendStr + FilterTest.commandString;
            else
                commandString = FilterTest.commandString + appendStr;
        }
    }
    
    public static void trace(String message){
        if (DEBUG)
            System.out.println( message );
    }

    
    /**
     * Used as the assertion message when a test catches an unexpected exception.
     */
    private String getExceptionError( Exception e ){
        return "ERROR: " + e.getClass().getName() + " caught: reason: " + e.getMessage(); 

    }
    
    
    public final void createFiltersAndPipes() {
        createFiltersAndPipes( false, false );
    }

    
    /**
     * Builds a SampleFilter by reflection and gives it its id with a null config node. Any failure
     * returns null, which makes the test fail on first use of that filter.
     */
    private Filter createFilter( String id ){
        Filter filter = null;
        try {
            Class<?> clazz = Class.forName( "test.bruhnNewtech.filterbuilder.filter.SampleFilter" );
            filter = (Filter)clazz.newInstance();
            filter.configure(id, null);            
        }catch(Exception e){            
        }
        return filter;
    }

    
    /**
     * Builds a SimplePipe by reflection, links it from prev to next and only then configures it
     * with its id. Failures return null, as in createFilter.
     */
    private Pipe createPipe( String id, Filter prev, Filter next ){
        Pipe pipe = null;
        try {
            Class<?> clazz = Class.forName( "com.bruhnNewtech.filterbuilder.filter.SimplePipe" );
            pipe = (Pipe)clazz.newInstance();
            pipe.setLinkables(prev, next);
            pipe.configure(id, null);   
        }catch(Exception e){            
        }
        return pipe;
    }

    
    /**
     * Fills all twelve fields and the event document. With class loading, notifyWhenKilled is not
     * used; otherwise it is passed to every sample filter and pipe so they report their death. Any
     * failure ends the test with an assertion naming the exception.
     */
    public final void createFiltersAndPipes( boolean useClassLoading, boolean notifyWhenKilled) {
        
        try {
            //class loading
            if ( useClassLoading ) {
                f1 = createFilter(F1_ID);
                f2 = createFilter(F2_ID);
                f3 = createFilter(F3_ID);
                f4 = createFilter(F4_ID);
                f5 = createFilter(F5_ID);
                f6 = createFilter(F6_ID);
                
                // Each pipe runs from its first filter to its second: F6 feeds F4 and F5, F4 and
                // F5 feed F3, and F3 feeds F1 and F2.
                p13 = createPipe( P13_ID, f3, f1 );
                p23 = createPipe( P23_ID, f3, f2 );
                p34 = createPipe( P34_ID, f4, f3 );                
                p35 = createPipe( P35_ID, f5, f3 );                
                p46 = createPipe( P46_ID, f6, f4 );
                p56 = createPipe( P56_ID, f6, f5 );
              
            } else {
                f1 = new SampleFilter(F1_ID, notifyWhenKilled);
                f2 = new SampleFilter(F2_ID, notifyWhenKilled);
                f3 = new SampleFilter(F3_ID, notifyWhenKilled);
                f4 = new SampleFilter(F4_ID, notifyWhenKilled);
                f5 = new SampleFilter(F5_ID, notifyWhenKilled);
                f6 = new SampleFilter(F6_ID, notifyWhenKilled);
                
                p13 = new SamplePipe(P13_ID, f3, f1, notifyWhenKilled);
                p23 = new SamplePipe(P23_ID, f3, f2, notifyWhenKilled);
                p34 = new SamplePipe(P34_ID, f4, f3, notifyWhenKilled);                
                p35 = new SamplePipe(P35_ID, f5, f3, notifyWhenKilled);                
                p46 = new SamplePipe(P46_ID, f6, f4, notifyWhenKilled);
                p56 = new SamplePipe(P56_ID, f6, f5, notifyWhenKilled);
            }

            

            
        //  create dummy event data
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            doc = builder.newDocument();
            
            // One TAG element whose flow attribute starts at Start. The tests read it right after
            // the call, so the sample filters must have updated it before returning.
            element = doc.createElement(ELEMENT_TAG);
            element.setAttribute(ATTRIBUTE_TAG, START );
            doc.appendChild(element);
                        
        } catch ( Exception e ) {
            String error = getExceptionError( e );
            assertTrue( error, false );
        }
          
    }
    

    @Test
    public final void testDestructionOfPipesAndFilters() {  
        
        SortedSet<String> expectedCloseList = new TreeSet<String>();
                
        try{   
            // notifyWhenKilled is true, so every pipe and filter adds its death message to
            // closeList.
            createFiltersAndPipes( false, true );
            
            expectedCloseList.add( "p13 died..." );
            expectedCloseList.add( "p23 died..." );
            expectedCloseList.add( "p34 died..." );
            expectedCloseList.add( "p35 died..." );
            expectedCloseList.add( "p46 died..." );
            expectedCloseList.add( "p56 died..." );
            expectedCloseList.add( "F1 died..." );
            expectedCloseList.add( "F2 died..." );
            expectedCloseList.add( "F3 died..." );
            expectedCloseList.add( "F4 died..." );
            expectedCloseList.add( "F5 died..." );
            expectedCloseList.add( "F6 died..." );
            
            // Only the pipes are closed; the filters are expected to die once nothing refers to
            // them, after the fields below are cleared.
            p13.close();
            p23.close();
            p34.close();
            p35.close();
            p46.close();
            p56.close();
             
        }catch(PipeException e){
            assertTrue("Closing of Pipe failed", false);
        }
        
        
        //clear this off for garbage collection
        p13 = null;
        p23 = null;
        p34 = null;
        p35 = null;
        p46 = null;
        p56 = null;
        f1 = null;
        f2 = null;
        f3 = null;
        f4 = null;
        f5 = null;
        f6 = null;
       
        
        // System.gc is only a request, so this check depends on the collector running; the
        // throwaway allocations below help it along.
        System.gc();

        
        //get some garbage collection a going
        for (int i = 0; i < 100000; i++) {
            new String( "shdgksh" );
        }

        System.gc();

        
        //print dead ones        
        for (String closedFilter : closeList)
            System.out.println("Closed:" + closedFilter);
        
        // TreeSet equality: each of the twelve messages must be present, and nothing else.
        assertEquals( "Closure failed", expectedCloseList, closeList);
              
        
    }

    
    @Test
    public final void testCommunicationLeftToRight() {  
        
        try {
            createFiltersAndPipes();
            
            element.setAttribute(ATTRIBUTE_TAG, START );
            // Enters F6 from its previous side, so the event travels toward the next side, as
            // LEFT_RESULT spells out.
            f6.fromPrevious(new FilterEvent(doc));

            String result = element.getAttribute( ATTRIBUTE_TAG );
            
            assertEquals("Left To Right Chain failed", LEFT_RESULT, result);
       
        }
        
        catch ( Exception e ) {
            String error = getExceptionError( e );
            assertTrue( error, false );
        }
    }
    
    

    @Test
    public final void testCommunicationRightToLeft() {  

        try {
            createFiltersAndPipes();

            element.setAttribute(ATTRIBUTE_TAG, START );
            // Enters F1 from its next side, so the event travels toward the previous side, as
            // RIGHT_RESULT spells out.
            f1.fromNext(new FilterEvent(doc));
            String result = element.getAttribute( ATTRIBUTE_TAG );

            assertEquals("Right To Left Chain failed", RIGHT_RESULT, result);
        }
        
        catch ( Exception e ) {
            String error = getExceptionError( e );
            assertTrue( error, false );
        }
    }

    
    @Test
    public final void testCommunicationRightToLeftWithClassLoading() {  

        try {

            // Reflection path; it must give the same route as direct construction.
            createFiltersAndPipes( true, false );

            element.setAttribute(ATTRIBUTE_TAG, START );
            f1.fromNext(new FilterEvent(doc));
            
            String result = element.getAttribute( ATTRIBUTE_TAG );

            assertEquals("Right To Left Chain failed", RIGHT_RESULT, result);
        }
        
        catch ( Exception e ) {
            String error = getExceptionError( e );
            assertTrue( error, false );
        }
    }

    @Test
    public final void testCommunicationRightToLeftAfterRemovalOfPipe() {  

        try {

            createFiltersAndPipes();
            
            trace( "Removing Pipe between F3 and F4" );
            
            // Closing p34 cuts F3 off from F4, so the route takes only the F5 branch.
            p34.close();
            p34 = null;

            element.setAttribute(ATTRIBUTE_TAG, START );
            f1.fromNext(new FilterEvent(doc));
            
            String result = element.getAttribute( ATTRIBUTE_TAG );

            assertEquals("Right To Left After Removal Of Pipe chain failed", PIPE_CLOSED_RESULT, result);
        }
        
        catch ( Exception e ) {
            String error = getExceptionError( e );
            assertTrue( error, false );
        }
    }

    

    @Test
    public final void testHandlingOfNullPipe() {  

        boolean wasCaught = false;

        trace( "Testing handling of a null Pipe" );
        
        try {
            
            createFiltersAndPipes();
            
            Pipe pipe = null;
            String id = null;
            
            // A null id and pipe must raise NullPointerException; any other exception escapes and
            // fails the test.
            f6.addNext(id, pipe );

        }
        
        catch ( NullPointerException npe ) { 
            trace( "NullPointerException caught: " + npe.getMessage() );
            wasCaught = true;
        }
        
        assertTrue( "Exception was expected thrown", wasCaught );
    }
    
    @Test
    public final void testExplictCommunicationA() {
        try {
            createFiltersAndPipes();

            element.setAttribute(ATTRIBUTE_TAG, START );
            
            SampleFilter f = (SampleFilter)f3;
            
            // Sends from F3 straight to its previous filter F5, so F4 is skipped and F3 adds
            // nothing to flow.
            f.sendToPrevious( F5_ID, new FilterEvent(doc));
            
            String result = element.getAttribute( ATTRIBUTE_TAG );

            assertEquals("Explicit communication falied", EXPLICIT_COMMUNICATION, result);
        }
        
        catch ( Exception e ) {
            String error = getExceptionError( e );
            assertTrue( error, false );
        }
    }
    
    @Test
    public final void testExplictCommunicationB() {
        try {
            createFiltersAndPipes();

            element.setAttribute(ATTRIBUTE_TAG, START );
            
            SampleFilter f = (SampleFilter)f3;
            
            // sendTo, given no direction, must reach F5 by the same route.
            f.sendTo( F5_ID, new FilterEvent(doc));
            
            String result = element.getAttribute( ATTRIBUTE_TAG );

            assertEquals("Explicit communication falied", EXPLICIT_COMMUNICATION, result);
        }
        
        catch ( Exception e ) {
            String error = getExceptionError( e );
            assertTrue( error, false );
        }
    }
    
    @Test
    public final void testThreadedFilter(){
        
        SortedSet<String> expectedCloseList = new TreeSet<String>();
        // Cleared so deaths recorded by earlier tests do not count here.
        closeList.clear();
      
        // Threaded filters handle events on their own threads, so results are read after sleeps
        // rather than at once.
        f1 = new SampleThreadedFilter(F1_ID);
        f2 = new SampleThreadedFilter(F2_ID);
        f3 = new SampleThreadedFilter(F3_ID);
        f4 = new SampleThreadedFilter(F4_ID);
        f5 = new SampleThreadedFilter(F5_ID);
        f6 = new SampleThreadedFilter(F6_ID);
        
        p13 = new SamplePipe(P13_ID, f3, f1, true);
        p23 = new SamplePipe(P23_ID, f3, f2, true);
        p34 = new SamplePipe(P34_ID, f4, f3, true);                
        p35 = new SamplePipe(P35_ID, f5, f3, true);                
        p46 = new SamplePipe(P46_ID, f6, f4, true);
        p56 = new SamplePipe(P56_ID, f6, f5, true);
        
        
      //  create dummy event data
        try{
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                DocumentBuilder builder = factory.newDocumentBuilder();
                doc = builder.newDocument();
                
                element = doc.createElement(ELEMENT_TAG);
                element.setAttribute(ATTRIBUTE_TAG, START );
                doc.appendChild(element);
        } catch (Exception e){
            
        }

        // The threaded run is traced in commandString, which must grow from Start to the length of
        // RIGHT_RESULT.
        commandString = START;
        
        f1.fromNext(new FilterEvent (doc));

        try {
            // Waits a second for the asynchronous hops to finish.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
        }
        

        trace( RIGHT_RESULT );
        trace( commandString );            

        // Only lengths are compared, so the same hops recorded in another order still pass.
        assertEquals("Threaded Right To Left Chain failed", RIGHT_RESULT.length(), commandString.length());
        
        //See if we get any delayed deaths !
        try {
            Thread.sleep(1000);
        } catch(InterruptedException e){
            
        }
        
        //Now we kill 'em
        
        try{   
            expectedCloseList.add( "p13 died..." );
            expectedCloseList.add( "p23 died..." );
            expectedCloseList.add( "p34 died..." );
            expectedCloseList.add( "p35 died..." );
            expectedCloseList.add( "p46 died..." );
            expectedCloseList.add( "p56 died..." );
            expectedCloseList.add( "F1 died..." );
            expectedCloseList.add( "F2 died..." );
            expectedCloseList.add( "F3 died..." );
            expectedCloseList.add( "F4 died..." );
            expectedCloseList.add( "F5 died..." );
            expectedCloseList.add( "F6 died..." );
            
            // The close order differs from the destruction test; the set comparison ignores order.
            p13.close();
            p23.close();
            p34.close();
            p46.close();
            p35.close();
            p56.close();
      
            try {
                // Gives the filter threads a second before their references are dropped.
                Thread.sleep(1000);
            } catch(InterruptedException e){
                
            }
            
        }catch(PipeException e){
            assertTrue("Threaded Closing of Pipe failed", false);
        }

        
        //clear this off for garbage collection
        p13 = null;
        p23 = null;
        p34 = null;
        p35 = null;
        p46 = null;
        p56 = null;
        f1 = null;
        f2 = null;
        f3 = null;
        f4 = null;
        f5 = null;
        f6 = null;

        System.gc();

        //get some garbage collection a going
        for (int i = 0; i < 100000; i++) {
            new String( "shdgksh" );
        }
        System.gc();
        
        assertEquals( "Threaded Closure failed", expectedCloseList, closeList);

    }

    @Test
    public final void testThreadedFilterGoesOnAfterFailedEvent() throws InterruptedException {
        // The latch needs two counts, so it only opens if the second event is handled after the
        // first one threw.
        final CountDownLatch handled = new CountDownLatch(2);
        // processEvent always throws after counting down; cleanUp does nothing.
        ThreadedFilter filter = new ThreadedFilter("Failing") {
            protected void processEvent(QueueElement event) {
                handled.countDown();
                throw new IllegalStateException("event not handled");
            }
            protected void cleanUp() {
            }
        };
        // doc is null here, since this test builds no document; processEvent never reads the
        // event.
        filter.fromNext(new FilterEvent(doc));
        filter.fromNext(new FilterEvent(doc));
        // Waits at most five seconds; a false result means the worker stopped after the failure.
        assertTrue("Second event not handled", handled.await(5, TimeUnit.SECONDS));
    }
    
}
