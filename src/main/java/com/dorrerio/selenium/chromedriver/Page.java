/*
 * Rebuilds one page load from Chrome DevTools performance-log events, keeping an Entry per
 * requestId with its request, response, sizes, finish time and cache flag. processEvents is fed
 * messages in log order. It updates the entries, the outstanding-request count and the
 * DOMContentLoaded and load times. It returns true when a request arrives long after a finished
 * page, which signals that a new page has begun. A top-level frame navigation prunes the entries
 * to the navigated document's request, and dateToJSON and getStartTimestamp turn the recorded
 * times into HAR date strings.
 */
package com.dorrerio.selenium.chromedriver;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class Page {
	String sortKey1;
	String sortKey2;
	String url = "";
	String vuser;
	HashMap<String, Entry> entries;
	/**
	 * Stays Double.MAX_VALUE until a top-level navigation sets it from the document request's
	 * timestamp.
	 */
	double startTime         = Double.MAX_VALUE;
	String startTimestamp;
	/**
	 * domTime and endTime are -1 before any event. After a top-level navigation they are -2 until
	 * the matching Page event fires, which keeps isDone false.
	 */
	double domTime           = -1;
	double endTime           = -1;
    /**
     * Set to the requestId of every new Network.requestWillBeSent, so it tracks the latest request
     * rather than the first.
     */
    String originalRequestId = null;
    boolean originalRequestStatus;
	String id;
	/**
	 * Counts requests sent but not yet finished or failed. A redirect reuses its id and does not
	 * add to the count, and decrements stop at zero.
	 */
	int incomplete_req_count;
	int total_request;
    
    /**
     * Only lastResponseTime is initialised to -1; the other three start at 0.
     */
    double paintStartTime, completeRenderTime, timeToInteract, lastResponseTime = -1;
    
    public boolean isDone()
    {
        // A value of -1 still counts as done, so a page with no DOM or load event can finish; only
        // the -2 navigation marker blocks it.
        return  originalRequestId != null && incomplete_req_count <= 0 && domTime != -2 && endTime != -2;
    }
 
    public boolean processEvents(JsonObject obj, int gap_timeout, int page_sanitor_timeout){
    	JsonObject messg = obj.getAsJsonObject("message");
		JsonObject params = messg.getAsJsonObject("params");
		// toString on a JSON string keeps its quotes, so they are stripped before the switch.
		String method = messg.get("method").toString().replaceAll("\"", "");

		Gson gson = new Gson();   
		
		switch(method.trim()){
		case "Page.frameNavigated":
			frameNavigated frameNavigatedObj = gson.fromJson(messg.get("params").toString(), frameNavigated.class);
			
			// A top-level navigation keeps only the entry of the navigated document
			if(frameNavigatedObj.frame.parentId == null){
				// Setting both to -2 holds isDone false until this navigation's DOMContentLoaded
				// and load events arrive.
				endTime = domTime = -2;
				
				if(entries != null){
					Set<String> keys = entries.keySet();
					List<String> keyList = new ArrayList<String>();
					keyList.addAll(keys);
				
					// If the comparator throws, keyList keeps map order and the navigation
					// handling still runs.
					try{
						// requestIds are ordered numerically; keys that fail to parse (Chrome's
						// document and redirect ids) come first and compare equal to each other.
						Collections.sort(keyList, new Comparator<String>() {
							public int compare(String a, String b) {
								
								sortKey1 = a; sortKey2 = b;
								Double dKey1 = null;
								Double dKey2 = null;
								
								try {
									dKey1 = Double.parseDouble(a);
								} catch (Exception e) {
									dKey1 = -Double.MAX_VALUE;
								}
								
								try {
									 dKey2 = Double.parseDouble(b);
								} catch (Exception e) {
									dKey2 = -Double.MAX_VALUE;
								}
							
								// Example: "12.3" against "4" gives 1, while "12.3:redirect:1"
								// parses to -Double.MAX_VALUE and sorts before both.
								return ((dKey1 < dKey2) ? -1 : (dKey1.equals(dKey2)) ? 0 : 1);
							}
						});
						} catch (Exception e) {
						}
					
					HashMap<String, Entry> tempEntries = new HashMap<String, Entry>();
					
					// The first entry in sorted order whose URL equals the frame URL becomes the
					// only entry and sets url and startTime. With no match the map empties, and
					// url and startTime keep their values.
					for(String key : keyList){
						if(!entries.get(key).requestEvent.request.url.equals(frameNavigatedObj.frame.url))
							continue;					
					
						url = frameNavigatedObj.frame.url;
						startTime = entries.get(key).requestEvent.timestamp;
						
						tempEntries.put(key, entries.get(key));
						break; 
					}
				
					entries = tempEntries;
					// Dropped requests are no longer outstanding.
					incomplete_req_count = 0;
					for(Entry kept : entries.values())
						if(kept.responseFinished == -1) incomplete_req_count++;
				}
			}
		break;	
		
		case "Page.domContentEventFired":
			domContentEventFired dom = gson.fromJson(messg.get("params").toString(), domContentEventFired.class);
			domTime = dom.timestamp;
			break;
		case "Page.loadEventFired":
			loadEventFired loadEventFired = gson.fromJson(messg.get("params").toString(), loadEventFired.class);
			endTime = loadEventFired.timestamp;
			break;
		case "Network.requestWillBeSent":
			requestWillBeSent requestWillBeSent = gson.fromJson(messg.get("params").toString(), requestWillBeSent.class);
			responseReceived responseReceived = new responseReceived();
			originalRequestId = requestWillBeSent.requestId;
		    int prevRedirectCount = 0;
			
			// The gap check runs before the request is recorded. If the page is done, a response
			// has been seen, and the silence exceeds gap_timeout in event-timestamp units, it
			// returns true and leaves this request out of entries, although originalRequestId
			// already holds its id.
			if(isDone() && this.lastResponseTime > -1){
				if((requestWillBeSent.timestamp - this.lastResponseTime) > gap_timeout)
					return true; 
			}
			
			String reqId = params.get("requestId").getAsString();
			
			if(entries != null && entries.containsKey(reqId)){ //Redirected Url
				// Example: two hops on "7.1" leave "7.1:redirect:1" and "7.1:redirect:2", with the
				// current hop under "7.1". Each moved entry gets a response built from
				// redirectResponse and is marked finished.
				Entry value = entries.get(reqId);
				
				responseReceived.loaderId = requestWillBeSent.loaderId;
				responseReceived.requestId = requestWillBeSent.requestId;
				responseReceived.timestamp = requestWillBeSent.timestamp;
				responseReceived.response = requestWillBeSent.redirectResponse;
				
				value.responseEvent = responseReceived;
				value.responseFinished = requestWillBeSent.timestamp;
				
				prevRedirectCount = value.prevRedirectCount + 1;
				entries.put(reqId+":redirect:"+prevRedirectCount, value);
				entries.remove(reqId);
			}else{ 
				// Only the first sighting of an id adds to the outstanding and total counters.
				incomplete_req_count++;
				total_request++;
			}

			Entry entry = new Entry();
		   
			entry.requestEvent = requestWillBeSent; 
		    entry.responseLength = -1; 
		    entry.responseEvent = null; 
		    entry.responseBody = ""; 
		    entry.encodedResponseLength = -1; 
		    entry.responseFinished = -1; 
		    entry.cached = false;
		    entry.prevRedirectCount = prevRedirectCount;
		    // entries is null until the first request, so the put throws NullPointerException and
		    // the map is created here.
		    try{
		    	entries.put(reqId, entry);
		 	} catch (Exception e) {
		    	this.entries = new HashMap<String, Entry>();
		    	entries.put(reqId, entry);
			}
			break;
			
		case "Network.responseReceived":
			responseReceived responseReceivedObj = gson.fromJson(messg.get("params").toString(), responseReceived.class);
			String _reqId = params.get("requestId").getAsString();
			
			if(entries != null && entries.containsKey(_reqId)){
				Entry value = entries.get(_reqId);
			    		    
			    value.responseEvent = responseReceivedObj;
			    // Only tracked requests move lastResponseTime, which the gap check measures from.
			    lastResponseTime    = responseReceivedObj.timestamp;
			}
		    break;
		    
		case "Network.dataReceived":
			{
			String dataReceivedId = params.get("requestId").getAsString();
			dataReceived dataReceivedObj = gson.fromJson(messg.get("params").toString(), dataReceived.class);
	    
			if(entries != null && entries.containsKey(dataReceivedId)){
				Entry value = entries.get(dataReceivedId);
				// Math.max turns the -1 no-data marker into 0 before adding, so chunks of 500 and
				// 300 give 800.
				value.responseLength = Math.max(value.responseLength, 0) + dataReceivedObj.dataLength;
				value.encodedResponseLength = Math.max(value.encodedResponseLength, 0) + dataReceivedObj.encodedDataLength;

				entries.put(dataReceivedId, value);
			}
		    }
			break;
		    
		case "Network.loadingFinished":
			{
			loadingFinished loadingFinishedObj = gson.fromJson(messg.get("params").toString(), loadingFinished.class);
		   
			String loadingFinishedId = params.get("requestId").getAsString();
			// originalRequestStatus reflects only whether the latest requestWillBeSent id finished
			// or failed.
			if(loadingFinishedId.equals(originalRequestId))
			    originalRequestStatus = true;
			
			if(entries != null && this.entries.containsKey(loadingFinishedId)){
				Entry value = entries.get(loadingFinishedId);
				value.responseFinished = loadingFinishedObj.timestamp;
		    
				// Floors at zero so the count cannot go negative.
				if(incomplete_req_count > 0) 
					incomplete_req_count--;
			}
		    }
		    break;
		    
		case "Network.loadingFailed":
			loadingFailed loadingFailedObj = gson.fromJson(messg.get("params").toString(), loadingFailed.class);
			
			String loadingFailedId = params.get("requestId").getAsString(); 

			if(loadingFailedId.equals(originalRequestId))
			    originalRequestStatus = false;
			
			if(entries != null && this.entries.containsKey(loadingFailedId)){
				Entry value = entries.get(loadingFailedId);
				
				// A failed request gets a response with status 0, MIME type x-unknown and empty
				// headers. It is finished at the failure time with zero length, so it still forms
				// a complete record.
				responseReceived responseReceived_ = new responseReceived();
				
				responseReceived_.setRequestId(loadingFailedId);
				responseReceived_.setTimestamp(loadingFailedObj.getTimestamp());
				responseReceived_.setLoaderId(value.requestEvent.getLoaderId());
				
				Response response = new Response();
				response.setStatus(0);
				response.setMimeType("x-unknown");
				response.setStatusText("");
				response.setHeaders(new HashMap<String, String>());
				response.setHeadersText("");
				response.setUrl(value.requestEvent.getRequest().getUrl());
				
				responseReceived_.setResponse(response);
				
				value.errorText = loadingFailedObj.getErrorText();
				value.responseEvent = responseReceived_;
				value.responseFinished = responseReceived_.timestamp;
				value.responseLength = 0;
				
				// Failures, like responses, restart the gap timer.
				lastResponseTime = responseReceived_.timestamp;
		    		    
			    if(this.incomplete_req_count > 0)
			    	this.incomplete_req_count--;
			}
		    break;		    
		    
		case "Network.requestServedFromCache":
			String reqServedId = params.get("requestId").getAsString();
			if(entries != null && this.entries.containsKey(reqServedId)){
				Entry value = entries.get(reqServedId);
				value.cached = true;
			}
			break;
		}
		
		return false;
    }
    
    /**
     * Formats an epoch-millisecond time as local ISO-8601 with milliseconds and a ±HH:MM offset,
     * using the deprecated Date field getters.
     */
    static String dateToJSON(long time){
		Date date = new Date(time);
		
		String sign = "+"; 
		// getYear counts years since 1900, so the padded value is parsed back and 1900 is added.
		// Milliseconds come from time % 1000, padded to three digits.
		String dateJSON = (Integer.parseInt(formatDateTimeDigit(""+date.getYear() , 2))+1900) + "-" 
						 + formatDateTimeDigit(""+(date.getMonth() + 1) ,2) + "-" 
						 + formatDateTimeDigit(""+date.getDate() ,2) 
						 + "T" 
						 + formatDateTimeDigit(""+date.getHours() ,2) + ":" 
						 + formatDateTimeDigit(""+date.getMinutes() ,2) + ":" 
						 + formatDateTimeDigit(""+date.getSeconds() ,2) + "."
						 + formatDateTimeDigit(""+(time % 1000) ,3); 
							
		// getTimezoneOffset() is positive west of UTC
		int offset = date.getTimezoneOffset();
		if(offset > 0){sign = "-"; }
		// Example: an offset of -330 gives sign "+", 5 hours and 30 minutes, so the suffix is
		// "+05:30".
		offset = Math.abs(offset);
		
		int hours = (int) Math.floor(offset / 60);
		int minutes = (int) Math.floor(offset % 60);
		String tz = sign + formatDateTimeDigit(""+hours, 2) + ":" + formatDateTimeDigit(""+minutes, 2);
		dateJSON += (tz);

		return dateJSON;
    }
	
    /**
     * Returns the earliest start among entries, using wallTime when it is positive and the
     * monotonic timestamp otherwise. It returns Double.MAX_VALUE for a null or empty map.
     */
    double getStartTimestamp(){
    	double start_time = Double.MAX_VALUE;
    	
    	if(entries == null)
    		return start_time;
    	
    	for(String key : entries.keySet()){
    		Entry entry = entries.get(key);
    		
    		requestWillBeSent requestWillBeSent = entry.requestEvent;
    		double current_time = (requestWillBeSent.wallTime > 0 ? requestWillBeSent.wallTime : requestWillBeSent.timestamp);
    		
    		if(start_time > current_time )
    			start_time = current_time;
    	}
    	
    	return start_time;
    }
    
    /**
     * Left-pads with zeros to sz characters and returns longer input unchanged; ("7", 2) gives
     * "07" and ("124", 2) stays "124".
     */
    static String formatDateTimeDigit(String a, int sz){
    	String str = a;
		
    	while(str.length() < sz)
			str = "0" + str;
		
    	return str;
	}
}
