/*
 * Builds a HAR through WebDriver from timing data the browser keeps, using JavaScript run in the
 * page. executeScript reads the Resource Timing entries, the Navigation Timing object and the
 * current URL, then creates the HAR log header. It then fills one page record, one entry for the
 * main document and one entry per resource. processHARPage and processHAREntries write into the
 * har field, so executeScript creates it before calling them. clearEntries empties the browser's
 * resource timing buffer, so a later capture sees only resources loaded after that call.
 */
package com.dorrerio.selenium.chromedriver;

import java.io.IOException;
import java.util.ArrayList;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.WebDriver;

public class PerformanceTimingHAR 
{
    HAR har = null;
    
    /**
     * Used as the page id and as each entry's pageref; executeScript replaces it on every call.
     */
    String pageName = "Page_1";
    
    public boolean clearEntries(WebDriver driver)
    {
    	try
    	{
	    	// A driver that cannot run scripts skips the call and still reports true; only an
	    	// exception from the script returns false.
	    	if (driver instanceof JavascriptExecutor)
		    {
	    		((JavascriptExecutor) driver).executeScript("return JSON.stringify(window.performance.clearResourceTimings())");  
		    }
	    	return true;
    	}
    	catch (Exception e) 
    	{
    		return false;
		}
	}
    
    public HAR executeScript(WebDriver driver, String pageName, String browser) throws ParseException, IOException
    {
    	System.out.println("Executing Script to generate HAR");
    	this.pageName = pageName;
    	JSONArray entries = null;
    	JSONObject timingObject = null;
    	String title = "";
    	
    	// For a driver that cannot run scripts, entries and timingObject stay null, both process
    	// methods return early, and the HAR carries only its log header.
    	if (driver instanceof JavascriptExecutor) 
	    {
    		// JSON.stringify makes the browser return a single string for json-simple to parse,
    		// rather than relying on how the driver converts JavaScript objects.
    		String value = ((JavascriptExecutor) driver).executeScript("return JSON.stringify(window.performance.getEntriesByType(\"resource\"))").toString();
    		
    		JSONParser parser = new JSONParser();
    	    
    	    entries = (JSONArray) parser.parse(value);
    	    
    	    System.out.println("Fetching Entries Finished.");
    		
	    	String timings = ((JavascriptExecutor) driver).executeScript("return JSON.stringify(window.performance.timing)").toString();
	    	// json-simple parses integer values as Long, which is why navigationStart and the
	    	// event times are cast to Long later.
	    	timingObject = ((JSONObject) new JSONParser().parse(timings));
            System.out.println(timings);
	    	System.out.println("Fetching Page Information Finished.");
	    	
	    	// This URL becomes both the page title and the URL of the main document entry.
	    	title = ((JavascriptExecutor) driver).executeScript("return window.location.href").toString();
	    	System.out.println("Creating HAR for : " + title);
	    }
    	
    	har = new HAR();
    	
    	har.log.version = "1.1";
        har.log.creator = new creator("DorrerioHarBuilder", "1.2");
        har.log.browser = new harBrowser(browser, "1.0");
    	
        processHARPage(timingObject, title);
        processHAREntries(entries, timingObject, title);
    	
    	System.out.println("HAR generated successfully");
        
        return har;
    }
    
    public void processHARPage(JSONObject timingObject, String title)
    {
    	if(timingObject == null)
    		return;
    	
    	System.out.println("Processing page information");
        
        har.log.pages = new harPage[1];
        harPage page = new harPage();
        har.log.pages[0] = page;
        
        // Navigation Timing values are epoch milliseconds, so page timings are offsets from
        // navigationStart; navigationStart 1000 and domContentLoadedEventEnd 1850 give
        // onContentLoad 850.
        long startTime =  (Long)timingObject.get("navigationStart");
        page.id = pageName;
        page.title = title;
        page.startedDateTime = Page.dateToJSON(startTime);
        page.pageTimings = new pageTiming();
        page.pageTimings.onContentLoad = (int) (((Long)timingObject.get("domContentLoadedEventEnd"))-startTime);
        page.pageTimings.onLoad = (int) (((Long)timingObject.get("loadEventEnd"))-startTime);
        
        System.out.println("Processing page information finished");
    }
    
    public void processHAREntries(JSONArray entries, JSONObject timingObject, String url)
    {
    	if(entries == null)
    		return;
    	
    	int cross_origin_entries = 0;
    	
    	System.out.println("Processing entries : " + entries.size());
    	
    	// navigationStart is the epoch base that the relative resource startTime values are added
    	// to.
    	long startTime =  (Long)timingObject.get("navigationStart");
    	
    	ArrayList<harEntry> tempEntries = new ArrayList<harEntry>();
    	
    	// Index -1 is the main document, taken from the navigation timing object
    	for(int i = -1; i < entries.size(); i++)
        {
        	JSONObject entry = timingObject;
            if(i > -1)
        		entry = (JSONObject) entries.get(i);
        	
            double time = 0;
            double endTime = 0;
            double startTimeEntry = 0;
            double requestStart = 0;
            double dnsStart = 0;
            double dnsEnd = 0;
            double connectStart = 0;
            double connectEnd = 0;
            double receive = 0;
            int response_bodySize = 0;
            int response_bodySizeDecoded = 0;
            int transferSize = 0;
            int headerSize = 0;
            int comp_expand = 0;
            
            // Stays navigationStart for the document entry; resource entries replace it with their
            // relative startTime.
            long harstartTime = startTime;
            
            

            // Resource entries carry startTime in milliseconds relative to navigationStart. The
            // document entry has no startTime, so its base is navigationStart in epoch
            // milliseconds. Either way, the phase fields read below share that base.
            if(entry.containsKey("startTime")){
            	startTimeEntry =  formatDouble(entry.get("startTime").toString());
            	harstartTime = (long) formatDouble(entry.get("startTime").toString());
            }else{
            	startTimeEntry =  formatDouble(entry.get("navigationStart").toString());
            }
           
            // Only the Navigation Timing object has loadEventEnd, so the document's time is
            // responseEnd minus navigationStart, while resources use duration.
            if (entry.containsKey("loadEventEnd")){
				time = formatDouble(entry.get("responseEnd").toString()) - formatDouble(entry.get("navigationStart").toString());
			}
            
            else if (entry.containsKey("duration")){
            	time = formatDouble(entry.get("duration").toString());
            }

			if (entry.containsKey("connectStart")){
				connectStart = formatDouble(entry.get("connectStart").toString());
			}

			if (entry.containsKey("connectEnd")){
				connectEnd = formatDouble(entry.get("connectEnd").toString());
			}
			
			if (entry.containsKey("domainLookupStart")){
				dnsStart = formatDouble(entry.get("domainLookupStart").toString());
			}

			if (entry.containsKey("domainLookupEnd")){
				dnsEnd = formatDouble(entry.get("domainLookupEnd").toString());
			}

			if (entry.containsKey("responseEnd")){
				endTime = formatDouble(entry.get("responseEnd").toString());
			}
			
			if (entry.containsKey("responseStart")){
				receive = formatDouble(entry.get("responseStart").toString());
			}
			
			if (entry.containsKey("requestStart")){
				requestStart = formatDouble(entry.get("requestStart").toString());
			}
			

			// Size fields hold integers, so parseInt on their text works, and an absent field
			// stays 0.
			if (entry.containsKey("encodedBodySize"))
				response_bodySize = Integer.parseInt(entry.get("encodedBodySize").toString());

			if (entry.containsKey("decodedBodySize"))
				response_bodySizeDecoded = Integer.parseInt(entry.get("decodedBodySize").toString());
			
			if(entry.containsKey("transferSize"))
				transferSize =  Integer.parseInt(entry.get("transferSize").toString());

			// Example: transferSize 1500 and encodedBodySize 1200 give a header size of 300; a
			// transferSize of 0 keeps it at 0.
			if(transferSize > response_bodySize)
			headerSize = transferSize - response_bodySize;

			// Example: decodedBodySize 4000 and encodedBodySize 1200 record 2800 bytes saved by
			// compression.
			if(response_bodySizeDecoded > response_bodySize)
				comp_expand = response_bodySizeDecoded - response_bodySize;
			
            harEntry entryObj = new harEntry();
            entryObj.pageref = pageName;
            entryObj.time = time;
            // A resource is dated navigationStart plus its truncated startTime, and the document
            // takes navigationStart.
            if(entry.containsKey("startTime"))
            	entryObj.startedDateTime = Page.dateToJSON(startTime + (long) formatDouble(entry.get("startTime").toString()));
            else
            	entryObj.startedDateTime = Page.dateToJSON(startTime);
            
            entryObj.cache = new harCache();
            entryObj.request = new harRequest();
            entryObj.request.bodySize = response_bodySize;
            
            // The document entry has no name, so it uses the page URL passed in.
            if(entry.containsKey("name"))
            	entryObj.request.url = entry.get("name").toString();
            else
            	entryObj.request.url = url;
            
            entryObj.request.method = "";
            entryObj.request.httpVersion = "";
            if(entry.containsKey("nextHopProtocol"))
            	entryObj.request.httpVersion = entry.get("nextHopProtocol").toString();
            entryObj.request.headers = new Header[0];
            entryObj.request.cookies = new harCookie[0];
            entryObj.request.queryString = new queryString[0];
            entryObj.request.headersSize = headerSize;
            entryObj.response = new harResponse();
            entryObj.response.cookies = new harCookie[0];
            entryObj.response.bodySize = response_bodySize;
            entryObj.response.headersSize = headerSize;
            entryObj.response.headers = new Header[0];
            entryObj.response.redirectURL = "";
            // Status is always written as 200, and method, status text and headers as empty,
            // because only timing fields are read.
            entryObj.response.status = 200;
            entryObj.response.statusText = "";
            entryObj.response.httpVersion = "";
            if(entry.containsKey("nextHopProtocol"))
            	entryObj.response.httpVersion = entry.get("nextHopProtocol").toString();
            entryObj.response.content =  new harContent();
            entryObj.response.content.compression = comp_expand;
            entryObj.response.content.size = response_bodySize;
            entryObj.response.content.mimeType = "";

            entryObj.timings = new harTiming();
            
            // Holds the resource's startTime relative to navigationStart, not an epoch value; the
            // document entry leaves it at 0.
            if(i > -1)
            	entryObj._startedTimeInMillis = harstartTime;
            
            // Cross-origin resources expose no detailed timings
            if(dnsStart == 0 && connectStart == 0 && requestStart == 0){
            	tempEntries.add(entryObj);
            	cross_origin_entries++;
            } else {
            	// Example: startTime 100 and domainLookupStart 120 give blocked 20. Without a DNS
            	// time the gap to connectStart is used, and when both are 0 blocked is left unset.
            	if(dnsStart > 0) //domain lookup
                	entryObj.timings.blocked = dnsStart - startTimeEntry;
                else if(connectStart > 0)
                	entryObj.timings.blocked = connectStart - startTimeEntry;
                
                // Each phase is set only when its end is not before its start; receive is
                // responseEnd minus responseStart and wait is responseStart minus requestStart.
                if(dnsEnd >= dnsStart){ //domain lookup
                	entryObj.timings.dns = dnsEnd - dnsStart;
            	}
                
                if(endTime >= receive) 
                	entryObj.timings.receive = endTime - receive;
                
                if(receive >= requestStart) //response start
                	entryObj.timings.wait = receive - requestStart;
                
                if(connectEnd >= connectStart) 
                	entryObj.timings.connect = connectEnd - connectStart;
                
                tempEntries.add(entryObj);
            }
            
        }
        
        // Cross-origin entries are copied too, just without phase timings.
        har.log.entries = new harEntry[tempEntries.size()];
        
        for(int i = 0; i < tempEntries.size(); i++)
        	har.log.entries[i] =  tempEntries.get(i);
        
        System.out.println("Processing Entries Finished.");
        System.out.println("Cross Origin Entries : " + cross_origin_entries);
    }
    
    // Truncates the value to at most three decimal places
    public double formatDouble(String a){
    	try {
    		// Example: "12.34567" becomes "12.345". Text with no dot is parsed as it is, and
    		// anything unparsable returns 0.
    		String arr[] = a.split("\\.");
			String str = a;
			if(arr.length == 2)
				str = arr[0]+"."+arr[1].substring(0, Math.min(3, arr[1].length()));

			return Double.parseDouble(str);
		} catch (Exception e) {
			return 0;
		}

	}
}
