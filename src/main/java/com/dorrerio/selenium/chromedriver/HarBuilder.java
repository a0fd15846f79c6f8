/*
 * Captures a page load from a WebDriver session as a HAR, adds render and load timings, writes it
 * under the test run's log directory and passes summary stats to NSApi. Timings come either from
 * the browser's performance log, polled in getHar, or from PerformanceTimingHAR; the mode field
 * records which source was used, and clearEntries and the stats calculations read it. Files go to
 * <NS_WDIR>/logs/TR<testId>/[<partition>/]rbu_logs/harp_files/, with the partition read once at
 * construction. saveHarNew queues each stats line in index-matched lists that setRBUStats sends
 * later, while the saveHar variants taking a HAR string or object send their line at once.
 */
package com.dorrerio.selenium.chromedriver;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.net.URI;
import java.util.ArrayList;
import java.util.Date;

import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.logging.LogEntries;
import org.openqa.selenium.logging.LogEntry;

import pacJnvmApi.NSApi;

public class HarBuilder {
  /**
   * Run paths and ids, read once in the NSApi constructor: workPath from the NS_WDIR environment
   * variable, sessId and testId as decimal strings, and partitionId from the .curPartition file,
   * empty when there is none.
   */
  String workPath,
         sessId,
         testId,
         partitionId,
         profile;
  
  /**
   * Values for mode: 0 means timings come from the Chrome performance log, 1 means they come from
   * PerformanceTimingHAR.
   */
  public static final int PERFORMANCE_LOGS = 0;
  public static final int RESOURCE_TIMING = 1;
   
  /**
   * Each saveHarNew call sets this from its flag, and the stats calculations read it, so it
   * reflects the most recent capture.
   */
  int mode = PERFORMANCE_LOGS;
  public NSApi nsApi;
  /**
   * These three lists stay in step by index: saveHarNew appends a stats line and a page id
   * together, and setRBUStats joins entry i of each with entry i of speedIndexArraylist.
   */
  public ArrayList<String> rbuStatsArraylist = new ArrayList<String>();
  public ArrayList<Integer> speedIndexArraylist = new ArrayList<Integer>();
  public ArrayList<Integer> pageIdList =  new ArrayList<Integer>();
  
  public ArrayList<Integer> getSpeedIndexArraylist() {
    return speedIndexArraylist;
}
/**
 * Replaces the list outright; setRBUStats pairs its entries with the stats lines by position, so
 * it should hold one value per capture, in capture order.
 */
public void setSpeedIndexArraylist(ArrayList<Integer> speedIndexArraylist) {
    this.speedIndexArraylist = speedIndexArraylist;
}
  /**
   * Sends one line per queued capture in the form <stats line>|<speed index>|<page id>. A missing
   * speed index becomes -1, so a stats line S with no speed index and page id 4 is sent as S|-1|4.
   * Any other exception, such as a missing page id, ends the loop and the remaining lines are not
   * sent.
   */
  public void setRBUStats(){
		  System.out.println("For debugging purpose setRBUStats:-");
		  String rbuStats;
		  try{
		  for(int i=0; i < rbuStatsArraylist.size(); i++)
		  {
			rbuStats = rbuStatsArraylist.get(i) + "|";
			try{
			  rbuStats = rbuStats + speedIndexArraylist.get(i);
			}catch(Exception e){
				rbuStats = rbuStats+"-1"; 
			}
			rbuStats = rbuStats + "|" + pageIdList.get(i);
			System.out.println("For debugging purpose:- RBU Stats are " + rbuStats);
		    nsApi.ns_send_rbu_stats(rbuStats);
		    rbuStats = "";
		  }
		  }catch(Exception e){ e.printStackTrace();}
  }
  /**
   * Leaves nsApi and the path fields unset; nsApi is public and must be assigned before any method
   * that reports through it or builds a file name.
   */
  public HarBuilder()
  {
  }
  public int getMode()
  {
    return mode;
  }
  public void setMode(int mode)
  {
    this.mode = mode;
  }
  
  /**
   * Reads the work directory and ids first, then looks up the partition in
   * <NS_WDIR>/logs/TR<testId>/; if NS_WDIR is unset, workPath is null and every path begins with
   * the text null.
   */
  public HarBuilder(NSApi nsApi)
  {
    workPath = System.getenv("NS_WDIR");
    sessId   = "" + nsApi.ns_get_sessid();
    testId   = "" + nsApi.ns_get_testid();
    
                                                        //wdir   /logs / TR          /
    partitionId = getPartitionId(workPath + "/logs/TR" + testId + "/");
    
    this.nsApi = nsApi; // Assign NSApi instance to class variable.
  }
  
  /**
   * Asks the page to keep up to 500 resource timing entries, trying the standard setter first and
   * then the webkit-prefixed one. Returns false only if the script throws; a driver that cannot
   * run JavaScript is skipped and still reports true.
   */
  public boolean increaseRTBuffer(WebDriver driver) {
    System.out.println("Attempting to increasing resource timing entries buffersize");
    
    String js = " if(typeof window.performance.setResourceTimingBufferSize === \"function\")\n" +
                "   window.performance.setResourceTimingBufferSize(500); \n" + 
                " else if(typeof window.performance.webkitSetResourceTimingBufferSize === \"function\")\n" + 
                "   window.performance.webkitSetResourceTimingBufferSize(500);\n" +
                "document.readyState;";
    
    try
    {  
      if(driver instanceof JavascriptExecutor) {
          JavascriptExecutor jsExecutor= ((JavascriptExecutor)driver);
          jsExecutor.executeScript(js);
      }
    } catch (Exception e) {
       System.out.println("Failed to increase resource timing entries buffersize."); 
       return false;
    }
    System.out.println("Increased resource timing entries buffersize to 500");
    return true;
  }
  
  /**
   * Discards the timing data gathered so far, so the next capture starts clean. In resource timing
   * mode the work is delegated to PerformanceTimingHAR; otherwise reading the performance log
   * drains its buffered entries, and the result is thrown away.
   */
  public boolean clearEntries(WebDriver driver) {
    
    if(mode == RESOURCE_TIMING) {
      return new PerformanceTimingHAR().clearEntries(driver);
    }
    
    try
    {
      // flushing temporary log
      driver.manage().logs().get("performance");
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
      return false;
    }

    return true;
  }
  
  /**
   * Polls the performance log every poll ms and feeds each JSON message to Page.processEvents, for
   * at most wait/poll rounds; a wait of 60000 and a poll of 1000 give 60 rounds, and a poll of 0
   * makes the division throw. The loop ends early when processEvents reports done, or when
   * page.isDone() holds on two rounds in a row. The page's load time is sent to NSApi before the
   * HAR is returned.
   */
  public HAR getHar(WebDriver driver, int poll, int wait, String url, String userAgent) {
    HAR har = new HAR();
    Page page = new Page();
    
    int iterations = wait/poll;
    
    boolean done = false;
    boolean finalCheck = false;

    while(iterations > 0) {
      iterations--;
      LogEntries logEntries = driver.manage().logs().get("performance");
      
    
      for (LogEntry entry : logEntries.getAll()) {
        String log = entry.getMessage();
        // Each log message is parsed as one JSON object; a message that is not a JSON object
        // throws out of this method.
        JsonObject logElement = (JsonObject) new JsonParser().parse(log);
        done = page.processEvents(logElement, poll, wait);
        if(done) {
          break;
        }
      }
      if(done) {
        break;
      }
      
      // finalCheck requires two consecutive done rounds, one poll apart, before the loop stops, so
      // late events can still arrive; a not-done round resets it.
      if(!page.isDone()) {
        finalCheck = false;
        try {
            Thread.sleep(poll);
        } catch (Exception exx) {
            exx.printStackTrace();
        }
      } else {
        if(finalCheck == true)
          break;
        finalCheck = true;
        try {
          Thread.sleep(poll);
        } catch (Exception exx) {
          exx.printStackTrace();
        }
      }
    }
    
    // If the page url is empty then use the url given as argument.
    page.url = page.url.equals("") ? url : page.url;
    
    har.fillLogs(page, userAgent);
    
    // The load time sent to NSApi is the span from the page's start time to its last response
    // time.
    nsApi.ns_set_page_loadTime(page.lastResponseTime - page.startTime);
    
    return har; 
  }
  
  /**
   * Builds the unique part of a HAR file name from NSApi ids and the local clock:
   * host+YYYY-MM-DD+HH-MM-SS+nvm_user_sessInst_pageInstance_0_group_session_page_0. Fields below
   * 10 get a leading zero, so month 7 becomes 07 and second 5 becomes 05.
   */
  public String calculateFileName(NSApi nsApi) {
    int hostId   = nsApi.ns_get_host_id();
    int nvmId   = nsApi.ns_get_nvmid();
    int userId  = nsApi.ns_get_userid();
    int sessInst  = nsApi.ns_get_sessinst();
    int pageInstance = nsApi.ns_get_pageInstance();  
    int groupId = nsApi.ns_get_groupid();
    int sessionId = nsApi.ns_get_sessid();
    int pageId = nsApi.ns_get_pageId();
    
    Date date = new Date();
    
    String fileName = "";
    
    fileName += hostId;
    // Date.getYear counts from 1900 and getMonth counts from 0, hence the offsets here and on the
    // month line.
    fileName += "+" + (date.getYear() + 1900);
    fileName += "-";
    fileName += date.getMonth() + 1 < 10 ? "0" + (date.getMonth() + 1) : (date.getMonth() + 1);
    fileName += "-";
    fileName += date.getDate() < 10 ? "0" + date.getDate() : date.getDate();
    fileName += "+";
    fileName += date.getHours() < 10 ? "0" + date.getHours() : date.getHours();
    fileName += "-";
    fileName += date.getMinutes() < 10 ? "0" + date.getMinutes() : date.getMinutes();
    fileName += "-";
    fileName += date.getSeconds() < 10 ? "0" + date.getSeconds() : date.getSeconds();
    fileName += "+" + nvmId;
    fileName += "_" + userId;
    fileName += "_" + sessInst;
    fileName += "_" + pageInstance;
    fileName += "_" + "0";
    fileName += "_" + groupId;
    fileName += "_" + sessionId;
    fileName += "_" + pageId;
    fileName += "_" + "0";
    return fileName;
  }
  /**
   * Writes an already serialised HAR string to two files under rbu_logs/harp_files/: <name> holds
   * the JSON as is, and <name>p wraps it in an onInputData(...) call. The JSON is then parsed back
   * into a HAR to compute stats, which are sent at once with user agent code 1. Returns false if a
   * directory or file step throws; a failure in the stats step is only printed.
   */
  public boolean saveHar(String har, String url, String metInstanceName, String snapShotName
                         , int isPageAcheived, int groupInstanceNumber) {
	  String logFileName;
	  String name;
	  String host;
	  String logsFileName = workPath + "/logs/TR" + testId + "/";

	    try {
	      // Get host name from url.
	      URI uri = new URI(url);
	      host = uri.getHost().startsWith("www.") ? uri.getHost().substring(4) : uri.getHost();
	    } catch(Exception e) { 
	      e.printStackTrace();
	    }
	  
     String baseName = calculateFileName(nsApi);
     // The name carries the page name, the Block flag and the metric instance with its group
     // number, followed by the calculateFileName part; snapshot Home, flag 1, instance M and group
     // 2 give a name starting with P_Home+Block1_M2+.
     name =  "P_" + snapShotName + "+" + "Block"+ isPageAcheived + "_"+ metInstanceName + groupInstanceNumber + "+" + baseName + ".har";
    try {
        // mkdir creates only the last directory, so TR<testId>/ (and the partition directory when
        // one is set) must already exist; otherwise the writer below throws and false is returned.
        if(partitionId.equals("")) {
          File path = new File(logsFileName + "rbu_logs/");
          if (!path.isDirectory()) {
            path.mkdir();

          }
          logsFileName = logsFileName + "rbu_logs/";
          
        } else {
          File path = new File(logsFileName + partitionId + "/rbu_logs/");
          if (!path.isDirectory()) {
            path.mkdir();

          }
          logsFileName = logsFileName + partitionId + "/rbu_logs/";
        }
        
        File harPath = new File(logsFileName+ "harp_files/");
          if (!harPath.isDirectory()) {
            harPath.mkdir();
          }
       logFileName = logsFileName+ "harp_files/"+ name;
        File file = new File(logFileName);
        FileWriter fileWriter = new FileWriter(file.getAbsoluteFile());
        BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
        bufferedWriter.write(har);
        bufferedWriter.close();
        
         // The same content, wrapped as a JavaScript callback call, is saved beside the .har file
         // under the same name with a trailing p.
         File perffile = new File(logsFileName+ "harp_files/" + name + "p");
         FileWriter perffilewriter = new FileWriter(perffile.getAbsoluteFile());
        BufferedWriter bufferedWriter1 = new BufferedWriter(perffilewriter);
        bufferedWriter1.write("onInputData(\n" + har + "\n);");
        
        bufferedWriter1.close();
          try{

                Gson gson = new Gson();  
                HAR harObj = gson.fromJson(har, HAR.class);
                String statsNew = harObj.calculateRbuStats(mode); // 0 - Performance logs, 1 - PerformanceTimingHAR
                System.out.println("scanner " + statsNew);
                // calculateRbuStats returns two parts joined by &; the saved file path, a fixed 1,
                // the page status and the device name are spliced in around them before sending.
                nsApi.ns_send_rbu_stats(statsNew.split("&")[0] + "|" + logsFileName + "harp_files/" + name + "|" + 1 + "|" + statsNew.split("&")[1] + "|" + nsApi.getPageStatus() + "|" + nsApi.getRDTDeviceName());
        }catch(Exception e){
          e.printStackTrace();
        }

    } catch (Exception ex) {
        ex.printStackTrace();
        return false;
    }
    return true;
}
  /**
   * Both WebDriver overloads capture with user agent chromium-browser, the default 1000 ms poll
   * and 60000 ms wait, and return true whatever saveHarNew reports. Without a flag, performance
   * log mode is used.
   */
  public boolean saveHar(WebDriver driver, String url, String metInstanceName, String snapShotName) {
	  saveHarNew(driver, url, metInstanceName, snapShotName, PERFORMANCE_LOGS, "chromium-browser");
	  return true;
  }
  
  public boolean saveHar(WebDriver driver, String url, String metInstanceName, String snapShotName, int isPageAchievedPerformanceLogsFlag) {
	  saveHarNew(driver, url, metInstanceName, snapShotName, isPageAchievedPerformanceLogsFlag, "chromium-browser");
	  return true;
  }
  
  /**
   * Captures one page, adds render and load timings, writes the .har and .harp files, and queues
   * the stats line for setRBUStats rather than sending it. Returns false if the capture, an
   * untrapped timing step or the file writes throw.
   */
  public boolean saveHarNew(WebDriver driver, String url, String metInstanceName, String snapShotName
                         , int isPageAchievedPerformanceLogsFlag, String userAgent, 
                         int pollingInterval, int maxWaitTime) {
    // The flag also becomes the mode, so it must be PERFORMANCE_LOGS or RESOURCE_TIMING.
    this.mode = isPageAchievedPerformanceLogsFlag;
    nsApi.ns_set_pageName(snapShotName); // We need this to get Page name while retrieving in multiple page mode.
    String har = "";
    String stats = "";
    try {
      HAR harObj = null;
      // A flag other than 0 or 1 leaves harObj null. The first setter then throws and control
      // reaches the outer catch, which returns false with nothing saved.
      if(isPageAchievedPerformanceLogsFlag == PERFORMANCE_LOGS) {
        harObj = getHar(driver, pollingInterval, maxWaitTime, url, userAgent);
      } else if(isPageAchievedPerformanceLogsFlag == RESOURCE_TIMING) {
        // Debug APIs pass a blank page name, in that case the url is used as page name.
        if(!snapShotName.equals("")) {
          harObj = new PerformanceTimingHAR().executeScript(driver, snapShotName, userAgent);
        } else {
          harObj = new PerformanceTimingHAR().executeScript(driver, url, userAgent);
        }
      }
      
	  try
	  {
		  // Start render is read only for chrome-browser, as the second paint entry's startTime
		  // truncated to whole milliseconds. Other agents, and any failure such as there being
		  // fewer than two paint entries, store -1.
		  if(userAgent.equals("chrome-browser")){
			  double paintTime = ((Number)((JavascriptExecutor)driver).executeScript("return performance.getEntriesByType('paint')[1].startTime")).doubleValue();
			  harObj.setStartRenderTime((long) paintTime);
		  }
		  else
			  harObj.setStartRenderTime(-1);
		
	  }
	  catch (Exception exx)
	  {
	    exx.printStackTrace();
	    harObj.setStartRenderTime(-1);
	  }
	  
      // Get Perceived Render Time.
	  String arr[] = ((String)((JavascriptExecutor)driver).executeScript(  "       var pt = performance.timing;\r\n" + 
              "       var resources = performance.getEntriesByType('resource');\r\n" + 
              "       var contentLoadTime = pt.domContentLoadedEventEnd - pt.navigationStart;\r\n" + 
              "       var loadTime = pt.loadEventEnd - pt.navigationStart; \r\n" + 
              "       var offset = 0;\r\n" + 
              "       function isImage(URL)\r\n" + 
              "       {\r\n" + 
              "          //var exts = [\"bmp\"  , \"djv\" , \"djvu\"  , \"gif\"   , \"ico\" , \"jpeg\" , \"jpg\"  , \"pbm\" , \"pgm\"  , \"png\"  , \"pnm\"  , \"ppm\" , \"psd\" , \"svg\" , \"svgz\" , \"tif\" , \"tiff\" , \"xbm\", \"xpm\"];\r\n" +
              "         //Note: keeping this list minimized for better performance. \r\n" + 
              "         var path = URL.hostname + URL.pathname;\r\n" +
              "         var exts = [\"jpeg\", \"jpg\", \"png\", \"svg\", \"tif\", \"bmp\", \"gif\", \"ico\", \"psd\"];\r\n" +
              "         var isImageFlag = false;\r\n" + 
              "         {\r\n" + 
              "           //get ext.\r\n" + 
              "           var i = path.lastIndexOf(\".\");\r\n" + 
              "           if(i != -1)\r\n" + 
              "           {\r\n" + 
              "             var ext = path.substr(i+1);\r\n" + 
              "             for(var z = 0; z< exts.length; z++)\r\n" + 
              "             {\r\n" + 
              "               if(ext == exts[z])\r\n" + 
              "                isImageFlag = true;\r\n" + 
              "             }   \r\n" + 
              "           } \r\n" + 
              "          }\r\n" + 
              "          return isImageFlag; \r\n" + 
              "        }\r\n" + 
              "\r\n" + 
              "       var w = window;\r\n" + 
              "       var viewportHeight = (w.innerHeight || w.document.documentElement.clientHeight);\r\n" + 
              "       var viewportWidth = (w.innerWidth || w.document.documentElement.clientWidth); \r\n" + 
              "       var viewportX = w.pageXOffset || (null === w.document.body ? 0 : w.document.body.scrollLeft);\r\n" + 
              "       var viewportY = w.pageYOffset || (null === w.document.body ? 0 : w.document.body.scrollTop);\r\n" + 
              "       function isElementInViewport (el) \r\n" + 
              "       {\r\n" + 
              "         var rect = el.getBoundingClientRect();\r\n" + 
              "         //check if within viewPort. \r\n" + 
              "         return ((rect.top + viewportY) < viewportHeight && (rect.left + viewportX) < viewportWidth);\r\n" + 
              "       } \r\n" + 
              "\r\n" + 
              "       function getImg(a)\r\n" + 
              "       {\r\n" + 
              "         var d = w.document, h = d.location.hostname, path;\r\n" + 
              "         var img = null;\r\n" + 
              "         //If of same url then check with relative path.\r\n" + 
              "         var sameOrigin = (a.hostname == h);\r\n" + 
              "         if(sameOrigin)\r\n" + 
              "         {\r\n" + 
              "           path = a.pathname + a.search;\r\n" + 
              "           img = d.querySelector('[src=\"'+ path +'\"]');\r\n" + 
              "         }\r\n" + 
              "\r\n" + 
              "         if(!img)\r\n" + 
              "         {\r\n" + 
              "           //Check with origin.\r\n" + 
              "           path = a.href;\r\n" + 
              "           img = d.querySelector('[src=\"'+ path +'\"]'); \r\n" + 
              "\r\n" + 
              "           if(!img) {\r\n" + 
              "             //Check without protocol.\r\n" + 
              "             path = a.href.replace(/^https?:/, '');\r\n" + 
              "             img = d.querySelector('[src=\"'+ path +'\"]');\r\n" + 
              "           }\r\n" + 
              "         }\r\n" + 
              "         return img;\r\n" + 
              "       }      \r\n" + 
              "\r\n" + 
              "       var maxEndTime = 0;\r\n" + 
              "       offset = offset || 0;\r\n" + 
              "       var totalImageInRT = 0, totalImageInDoc = 0, totalImageInViewPort = 0; \r\n" + 
              "       for(var z = 0; z < resources.length; z++)\r\n" + 
              "       {\r\n" + 
              "         var res = resources[z]; \r\n" + 
              "         if(res.startTime - offset > loadTime)\r\n" + 
              "           break;\r\n" + 
              "         var img;\r\n" +
              "         var URL = document.createElement('a');\r\n" +
              "         URL.href = res.name;\r\n" + 
              "         if(isImage(URL)) \r\n" + 
              "         {\r\n" + 
              "           totalImageInRT ++;\r\n" + 
              "           img = getImg(URL);\r\n" + 
              "           if(img) {\r\n" + 
              "             totalImageInDoc ++;\r\n" + 
              "             if(isElementInViewport(img)) \r\n" + 
              "             {\r\n" + 
              "               totalImageInViewPort++;\r\n" + 
              "               maxEndTime = res.responseEnd; \r\n" + 
              "             }\r\n" + 
              "           }\r\n" + 
              "         }\r\n" + 
              "       }\r\n" + 
              "\r\n" + 
              "       var renderTime = 0;\r\n" + 
              "       if(maxEndTime > offset)\r\n" + 
              "         renderTime = maxEndTime - offset;\r\n" + 
              "\r\n" + 
              "       if(renderTime < contentLoadTime)\r\n" + 
              "         renderTime = contentLoadTime;\r\n" + 
              "\r\n" + 
              "       console.info(\"Perceived Render Time info: render time - \" +  renderTime + \", total images in RT - \" +  totalImageInRT + \r\n" + 
              "                                \", total images in document - \" +  totalImageInDoc + \", total images in view port - \" +  totalImageInViewPort);\r\n" + 
              "\r\n" + 
              "       return renderTime + ' ' + contentLoadTime + ' ' + loadTime;\r\n")).split(" ");
      
      // The script above returns render time, DOM content loaded time and load time, each in ms
      // from navigationStart and separated by spaces. Render time is the responseEnd of the last
      // image resource whose element is found by src and passes the viewport check, among
      // resources scanned until one starts after the load time. It is never less than the content
      // loaded time: with content loaded at 800, an image ending at 1200 gives 1200 and one ending
      // at 500 gives 800. Only this first value is parsed as a double, because responseEnd can be
      // fractional.
      harObj.setVisuallyCompleteTime((long) Double.parseDouble(arr[0]));
      harObj.setBrowserName(userAgent);
      
      // Dom content load time and load time are taken from the script for Safari only.
      if(userAgent.equals("safari-browser")) {
    	  
        //Set DomContentLoadTime
        long domContentLoadTime = Long.parseLong(arr[1]);
        // These two values come from integer timing differences, so they parse as longs.
        // loadEventEnd is 0 until the load event finishes, which makes the load time negative.
        long loadTimeL = Long.parseLong(arr[2]);

        //Retry Logic: if Load Time is less then 0(i.e. -1) then retry 4 times.
        if(loadTimeL < 0) {
	        // Makes up to four more reads, one polling interval apart; with the default 1000 ms
	        // this waits at most about 4 s before giving up.
	        for(int i = 0; i < 4; i++) {
	          Thread.sleep(pollingInterval);
	          // executeScript returns whole-number results as a Long, hence the cast.
	          long val = (Long)((JavascriptExecutor)driver).executeScript("return performance.timing.loadEventEnd - performance.timing.navigationStart");
	          if(val >= 0) {
	            loadTimeL = val;
	            break;
	          }
	        }
        }
		
		// Any negative time that survives the retries is stored as -1.
		if(domContentLoadTime < 0) domContentLoadTime = -1;
		if(loadTimeL < 0) loadTimeL = -1;
		
        harObj.setDom_load_Time(domContentLoadTime);
        harObj.setLoad_Time(loadTimeL);
      }
        
      stats = harObj.calculateRbuStats(this.mode); // 0 - Performance logs, 1 - PerformanceTimingHAR
      har = harObj.toString();
    } catch (Exception ex) {
        ex.printStackTrace();
        return false;
    }
    
    System.out.println("Har Stats: " + stats);
    String logFileName;
    String name;
    String host;
    String logsFileName = workPath + "/logs/TR" + testId + "/";
    try {
      // Get host name from url.
      URI uri = new URI(url);
      host = uri.getHost().startsWith("www.") ? uri.getHost().substring(4) : uri.getHost();
    } catch(Exception e) { 
      e.printStackTrace();
    }
    
    String baseName = calculateFileName(nsApi);
    // Unlike the string-based saveHar, this name has no Block part: P_<page>+<metric
    // instance>+<calculateFileName part>.har.
    name = "P_" + snapShotName + "+"+ metInstanceName + "+" + baseName + ".har";
    
    try {
        if(partitionId.equals("")) {
          File path = new File(logsFileName + "rbu_logs/");
          if (!path.isDirectory()) {
            path.mkdir();

          }
          logsFileName = logsFileName + "rbu_logs/";
          
        } else {
          File path = new File(logsFileName + partitionId + "/rbu_logs/");
          if (!path.isDirectory()) {
            path.mkdir();

          }
          logsFileName = logsFileName + partitionId + "/rbu_logs/";
        }
        
        File harPath = new File(logsFileName+ "harp_files/");
          if (!harPath.isDirectory()) {
            harPath.mkdir();
          }
       logFileName = logsFileName+ "harp_files/"+ name;
        File file = new File(logFileName);
        FileWriter fileWriter = new FileWriter(file.getAbsoluteFile());
        BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
        bufferedWriter.write(har);
        bufferedWriter.close();
        
         File perffile = new File(logsFileName+ "harp_files/" + name + "p");
         FileWriter perffilewriter = new FileWriter(perffile.getAbsoluteFile());
        BufferedWriter bufferedWriter1 = new BufferedWriter(perffilewriter);
        bufferedWriter1.write("onInputData(\n" + har + "\n);");
        
        bufferedWriter1.close();
          try{
            	// Codes are chosen by substring, checked in this order: safari-browser gives 2,
            	// chrome-browser 1, internet-explorer 3, and anything else 0.
            	int userAgentCode = 0;
            	if(userAgent.contains("safari-browser")) userAgentCode = 2;
            	else if(userAgent.contains("chrome-browser")) userAgentCode = 1; 
            	else if(userAgent.contains("internet-explorer")) userAgentCode =3;
            	
            	// The queued line is <stats before &>|<.har path>|<agent code>|<stats after
            	// &>|<page status>|<device name>|<js profiling>; setRBUStats appends the speed
            	// index and page id when it sends it. If stats has no &, the split throws and
            	// nothing is queued.
            	rbuStatsArraylist.add(stats.split("&")[0] + "|" + logsFileName + "harp_files/" + name + "|" + userAgentCode + "|" + stats.split("&")[1] + "|" + nsApi.getPageStatus() + "|" + nsApi.getRDTDeviceName() + "|" + nsApi.ns_get_js_profiling());
            	// Added only with its stats line, so the index-matched lists stay in step.
            	pageIdList.add(nsApi.ns_get_pageId());
           }catch(Exception e){
              e.printStackTrace();
          }

    } catch (Exception ex) {
        ex.printStackTrace();
        return false;
    }

    return true;
  
  }
  
  /**
   * Uses a 1000 ms polling interval and a 60000 ms maximum wait, which gives getHar 60 rounds.
   */
  public boolean saveHarNew(WebDriver driver, String url, String metInstanceName, String snapShotName
                         , int isPageAchievedPerformanceLogsFlag, String userAgent) 
  {
    return saveHarNew(driver, url, metInstanceName, snapShotName, isPageAchievedPerformanceLogsFlag, userAgent, 1000, 60000);
  }
  
  /**
   * Reads the current partition id from the .curPartition file.
   * @return the partition id, or an empty string if not found
   */
  public String getPartitionId(String path) {
    try
    {
          File file = new File(path + ".curPartition");
          String currentLine;
        if(file.exists())
        {
          try(BufferedReader reader = new BufferedReader(new FileReader(file))) {

          while((currentLine = reader.readLine()) != null) {
            // Only the first CurPartitionIdx line counts, and its value is the text between the
            // first and second =, so CurPartitionIdx=7 gives 7. A line with no = throws, and the
            // method returns an empty string.
            if(currentLine.startsWith("CurPartitionIdx")) {
              return currentLine.split("=")[1];
            }
          } 
          }
        }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    return "";
  }

  
  /**
   * Saves a HAR object the caller has already built, using the current mode for its stats. The
   * stats line is sent at once with user agent code 1 and no js profiling field, and the queued
   * lists are left alone.
   */
  public boolean saveHar(HAR harObj, String url, String metInstanceName, String snapShotName) {
		 String har = "";
		 String stats ="";
		    // If computing stats or serialising fails, har and stats stay empty: empty files are
		    // still written, and the send below fails within its own catch.
		    try {
		      stats = harObj.calculateRbuStats(this.mode);  // 0 - Performance logs, 1 - PerformanceTimingHAR
		      har = harObj.toString();
		    } catch (Exception ex) {
		        ex.printStackTrace();
		    }
		    
		    System.out.println("Har Stats: " + stats);
		    String logFileName;
		    String name;
		    String host;
		    String logsFileName = workPath + "/logs/TR" + testId + "/";
		    try {
		      // Get host name from url.
		      URI uri = new URI(url);
		      host = uri.getHost().startsWith("www.") ? uri.getHost().substring(4) : uri.getHost();
		    } catch(Exception e) { 
		      e.printStackTrace();
		    }
		    
		    String baseName = calculateFileName(nsApi);
		    name = "P_" + snapShotName + "+"+ metInstanceName + "+" + baseName + ".har";
		    
		    try {
		        if(partitionId.equals("")) {
		          File path = new File(logsFileName + "rbu_logs/");
		          if (!path.isDirectory()) {
		            path.mkdir();

		          }
		          logsFileName = logsFileName + "rbu_logs/";
		          
		        } else {
		          File path = new File(logsFileName + partitionId + "/rbu_logs/");
		          if (!path.isDirectory()) {
		            path.mkdir();

		          }
		          logsFileName = logsFileName + partitionId + "/rbu_logs/";
		        }
		        
		        File harPath = new File(logsFileName+ "harp_files/");
		          if (!harPath.isDirectory()) {
		            harPath.mkdir();
		          }
		       logFileName = logsFileName+ "harp_files/"+ name;
		        File file = new File(logFileName);
		        FileWriter fileWriter = new FileWriter(file.getAbsoluteFile());
		        BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
		        bufferedWriter.write(har);
		        bufferedWriter.close();
		        
		         File perffile = new File(logsFileName+ "harp_files/" + name + "p");
		         FileWriter perffilewriter = new FileWriter(perffile.getAbsoluteFile());
		        BufferedWriter bufferedWriter1 = new BufferedWriter(perffilewriter);
		        bufferedWriter1.write("onInputData(\n" + har + "\n);");
		        
		        bufferedWriter1.close();
		          try{
		            	nsApi.ns_send_rbu_stats(stats.split("&")[0] + "|" + logsFileName + "harp_files/" + name + "|" +1 + "|" + stats.split("&")[1] + "|" + nsApi.getPageStatus() + "|" + nsApi.getRDTDeviceName());
		           }catch(Exception e){
		              e.printStackTrace();
		          }

		    } catch (Exception ex) {
		        ex.printStackTrace();
		        return false;
		    }

		    return true;
		  
		  }
}
