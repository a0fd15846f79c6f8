/*
 * Checks the rules below the jobs without a browser. DevTools events are fed one at a time into a
 * Page, which is then turned into a HAR. Stats, cache naming, partition lookup, file naming, save
 * flags and formatting are each called directly. JUnit makes a fresh instance for each test, so
 * every test starts with an empty Page. The har() fixture is a small HAR parsed from JSON whose
 * numbers the stats tests trace, and the tests that touch files use folders under NS_WDIR/logs.
 */
package com.dorrerio.selenium.chromedriver;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.TimeZone;

import org.junit.Test;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import pacJnvmApi.NSApi;

/** The rules under the jobs: DevTools event handling, stats, file layout and formatting. */
public class RulesTest {
  Page page = new Page();

  /**
   * Nests a method and its params the way a performance-log message does and passes the result to
   * processEvents with 1000 and 60000. The boolean is returned so a test can see when capture
   * ends.
   */
  boolean event(String method, String params) {
    JsonObject log = JsonParser.parseString("{\"message\":{\"method\":\"" + method + "\",\"params\":" + params + "}}").getAsJsonObject();
    return page.processEvents(log, 1000, 60000);
  }

  /**
   * wallTime is set 1000 s past the timestamp, so a request at 1.5 s starts at 1001500 ms in the
   * HAR. When redirectResponse is given, the same id is sent again carrying the hop's response.
   */
  void request(String id, double timestamp, String url, String redirectResponse) {
    event("Network.requestWillBeSent", "{\"requestId\":\"" + id + "\",\"loaderId\":\"L\",\"timestamp\":" + timestamp
        + ",\"wallTime\":" + (1000 + timestamp) + ",\"request\":{\"url\":\"" + url + "\",\"method\":\"GET\",\"headers\":{}}"
        + (redirectResponse == null ? "" : ",\"redirectResponse\":" + redirectResponse) + "}");
  }

  void response(String id, double timestamp, int status) {
    event("Network.responseReceived", "{\"requestId\":\"" + id + "\",\"timestamp\":" + timestamp
        + ",\"response\":{\"url\":\"u\",\"status\":" + status + ",\"headers\":{},\"mimeType\":\"text/html\"}}");
  }

  @Test
  public void redirectHopIsKeptAndResponseKeepsItsTrueSize() {
    // One id is redirected once. Page keeps the hop under 1:redirect:1 with its 302 and gives the
    // data lengths to the final request.
    request("1", 1, "http://a/old", null);
    request("1", 1.5, "http://a/new", "{\"url\":\"http://a/old\",\"status\":302,\"headers\":{\"location\":\"http://a/new\"}}");
    response("1", 2, 200);
    event("Network.dataReceived", "{\"requestId\":\"1\",\"dataLength\":120,\"encodedDataLength\":130}");
    event("Network.loadingFinished", "{\"requestId\":\"1\",\"timestamp\":2.5}");

    assertEquals(302, page.entries.get("1:redirect:1").responseEvent.response.status);
    assertEquals(120, page.entries.get("1").responseLength);
    assertEquals(130, page.entries.get("1").encodedResponseLength);
    assertTrue(page.isDone());

    HAR har = new HAR();
    har.fillLogs(page, "chrome-browser");
    // The hop runs from 1 s to 1.5 s, or 500 ms. The final request runs from 1.5 s to 2.5 s, split
    // into 500 ms of wait and 500 ms of receive, and it starts at (1000 + 1.5) × 1000 ms.
    assertEquals(2, har.log.entries.length);
    assertEquals("http://a/new", har.log.entries[0].response.redirectURL);
    assertEquals(500, har.log.entries[0].time, 1e-6);
    assertEquals(1001500, har.log.entries[1]._startedTimeInMillis);
    assertEquals(500, har.log.entries[1].timings.wait, 1e-6);
    assertEquals(500, har.log.entries[1].timings.receive, 1e-6);
    assertEquals(120, har.log.entries[1].response.content.size);
  }

  @Test
  public void failedRequestGetsStatusZeroResponse() {
    // A request that fails without a response still gets one, with status 0 and type x-unknown, so
    // it enters the HAR with its error text.
    request("2", 1, "http://a/x.js", null);
    event("Network.loadingFailed", "{\"requestId\":\"2\",\"timestamp\":3,\"errorText\":\"net::ERR_FAILED\"}");

    Entry entry = page.entries.get("2");
    assertEquals(0, entry.responseEvent.response.status);
    assertEquals("x-unknown", entry.responseEvent.response.mimeType);
    assertTrue(page.isDone());
    HAR har = new HAR();
    har.fillLogs(page, "chrome-browser");
    assertEquals("net::ERR_FAILED", har.log.entries[0]._error);
    // The line holds one request, no bytes and no cache hit, and the request counts as failed
    // because of its status 0.
    assertTrue(har.calculateRbuStats(0).endsWith("&1|0|0|1"));
  }

  @Test
  public void newRequestAfterGapTimeoutOnDonePageEndsCapture() {
    request("1", 1, "http://a/", null);
    response("1", 2, 200);
    event("Network.loadingFinished", "{\"requestId\":\"1\",\"timestamp\":2}");

    // The first page is done at 2, and a request at 500 does not end the capture.
    assertFalse(event("Network.requestWillBeSent", "{\"requestId\":\"2\",\"timestamp\":500,\"request\":{\"url\":\"http://a/b\"}}"));
    response("2", 501, 200);
    event("Network.loadingFinished", "{\"requestId\":\"2\",\"timestamp\":501}");
    // Once request 2 finishes at 501, a request at 1502 ends the capture and is not stored.
    assertTrue(event("Network.requestWillBeSent", "{\"requestId\":\"3\",\"timestamp\":1502,\"request\":{\"url\":\"http://a/c\"}}"));
    assertFalse(page.entries.containsKey("3"));
  }

  @Test
  public void topLevelNavigationKeepsOnlyTheDocument() {
    request("10", 1, "http://a/old", null);
    event("Network.loadingFinished", "{\"requestId\":\"10\",\"timestamp\":1.5}");
    request("12", 1.8, "http://a/pending.js", null);
    request("11", 2, "http://a/doc", null);
    // A top-level frameNavigated to the document's URL moves the page start to that request's time
    // of 2 and drops every other entry, both the finished one and the pending script.
    event("Page.frameNavigated", "{\"frame\":{\"url\":\"http://a/doc\"}}");

    assertEquals("http://a/doc", page.url);
    assertEquals(2, page.startTime, 0);
    assertEquals(1, page.entries.size());
    assertTrue(page.entries.containsKey("11"));
    // A child frame, which has a parentId, changes nothing.
    event("Page.frameNavigated", "{\"frame\":{\"url\":\"http://a/ad\",\"parentId\":\"F\"}}");
    assertEquals(1, page.entries.size());

    response("11", 3, 200);
    event("Network.loadingFinished", "{\"requestId\":\"11\",\"timestamp\":3}");
    // The document has finished, yet the page is not done until loadEventFired. DOMContentLoaded
    // at 3.25 s against a start of 2 s gives 1250 ms.
    assertFalse(page.isDone());
    event("Page.domContentEventFired", "{\"timestamp\":3.25}");
    event("Page.loadEventFired", "{\"timestamp\":4}");
    assertTrue(page.isDone());
    assertEquals(1250, new harPage(null, page.url, page).pageTimings.onContentLoad);
  }

  /**
   * Three entries with starts 5000, 5100 and 5020 ms and times 50, 300 and 10 ms. The sizes 10, -1
   * and 7 add up to 17, one entry has the Browser provider, and statuses 404 and 0 both count as
   * failed.
   */
  static HAR har() {
    return new Gson().fromJson("{\"log\":{\"pages\":[{\"pageTimings\":{\"onContentLoad\":100,\"onLoad\":200}}],\"entries\":["
        + "{\"_startedTimeInMillis\":5000,\"time\":50,\"response\":{\"status\":200,\"content\":{\"size\":10}},\"_cav_cache_provider\":\"Browser\"},"
        + "{\"_startedTimeInMillis\":5100,\"time\":300,\"response\":{\"status\":404,\"content\":{\"size\":-1}},\"_cav_cache_provider\":\"NA\"},"
        + "{\"_startedTimeInMillis\":5020,\"time\":10,\"response\":{\"status\":0,\"content\":{\"size\":7}}}]}}", HAR.class);
  }

  @Test
  public void rbuStatsReadOffsetsByModeAndCountRequests() {
    HAR har = har();
    // Mode 0 subtracts the earliest start: 5100 + 300 − 5000 = 400. Mode 1 uses the starts as
    // given: 5400.
    assertEquals("100|200|400|-1|-1&3|17|1|2", har.calculateRbuStats(HarBuilder.PERFORMANCE_LOGS));
    assertEquals("100|200|5400|-1|-1&3|17|1|2", har.calculateRbuStats(HarBuilder.RESOURCE_TIMING));
  }

  @Test
  public void setDomAndLoadTimesWinOverPageTimings() {
    HAR har = har();
    // Set times replace the page timings and fill the render fields.
    har.setDom_load_Time(5);
    har.setLoad_Time(6);
    har.setStartRenderTime(7);
    har.setVisuallyCompleteTime(8);
    assertEquals("5|6|400|7|8&3|17|1|2", har.calculateRbuStats(0));
    // With no pages and the DOM time back at -1, the first field falls to -1.
    har.log.pages = null;
    har.setDom_load_Time(-1);
    assertTrue(har.calculateRbuStats(0).startsWith("-1|6|"));
  }

  @Test
  public void cacheStatNamesWhoServedTheResponse() {
    HashMap<String, String> headers = new HashMap<String, String>();
    headers.put("x-cache", "tcp_miss from edge");
    NSCache cache = new NSCache();
    // The browser-cache flag wins over any header.
    assertEquals("Browser Hit", status(cache.getCacheStat(headers, 200, true)));
    // For a value ending in "from edge", a miss is named Origin (and in JobsTest a hit is named
    // Akamai), while "from cloudfront" names Cloudfront either way. The state is Hit or Miss plus
    // the value's first word in upper case.
    assertEquals("Origin Miss-TCP_MISS", status(cache.getCacheStat(headers, 304, false)));
    headers.put("x-cache", "Hit from cloudfront");
    assertEquals("Cloudfront Hit-HIT", status(cache.getCacheStat(headers, 200, false)));
    headers.put("x-cache", "Miss from cloudfront");
    assertEquals("Cloudfront Miss-MISS", status(cache.getCacheStat(headers, 200, false)));
    headers.clear();
    // With no header, a 304 counts as a browser hit, and a plain 200 gives NA.
    assertEquals("Browser Hit-304", status(cache.getCacheStat(headers, 304, false)));
    assertEquals("NA NA", status(cache.getCacheStat(headers, 200, false)));
  }

  static String status(cacheStatus status) {
    return status.provider + " " + status.state;
  }

  @Test
  public void partitionFromCurPartitionChoosesTheSaveFolder() throws Exception {
    File run = new File(System.getenv("NS_WDIR") + "/logs/TR2/");
    new File(run, "7").mkdirs();
    HarBuilder harBuilder = new HarBuilder();
    // getPartitionId reads CurPartitionIdx from the run folder's .curPartition file and returns an
    // empty string when that file is absent.
    new File(run, ".curPartition").delete();
    assertEquals("", harBuilder.getPartitionId(run.getPath() + "/"));
    Files.writeString(new File(run, ".curPartition").toPath(), "Other=1\nCurPartitionIdx=7\n");
    assertEquals("7", harBuilder.getPartitionId(run.getPath() + "/"));

    NSApi nsApi = new NSApi();
    nsApi.testId = 2;
    harBuilder = new HarBuilder(nsApi);
    // With a partition in place, saveHar writes into folder 7 under rbu_logs/harp_files.
    assertTrue(harBuilder.saveHar(har(), "http://a/", "met", "Part"));
    assertTrue(nsApi.sentRbuStats.get(0).contains("|" + run.getPath() + "/7/rbu_logs/harp_files/P_Part+met+"));
  }

  @Test
  public void fileNameFollowsHostDateAndIdLayout() {
    NSApi nsApi = new NSApi();
    nsApi.hostId = 3; nsApi.nvmId = 4; nsApi.userId = 5; nsApi.sessInst = 6;
    nsApi.pageInstance = 7; nsApi.groupId = 8; nsApi.sessId = 9; nsApi.pageId = 10;
    String name = new HarBuilder().calculateFileName(nsApi);
    // The name is host id, date and time, then nvm, user, session instance, page instance, 0,
    // group, session id, page id and 0, joined by underscores.
    assertTrue(name, name.matches("3\\+\\d{4}-\\d{2}-\\d{2}\\+\\d{2}-\\d{2}-\\d{2}\\+4_5_6_7_0_8_9_10_0"));
  }

  @Test
  public void unknownSaveFlagSavesNoStats() throws Exception {
    NSApi nsApi = new NSApi();
    nsApi.testId = 1;
    new File(System.getenv("NS_WDIR") + "/logs/TR1").mkdirs();
    HarBuilder harBuilder = new HarBuilder(nsApi);
    // Save flag 2 is neither mode, so the save fails and nothing is queued.
    assertFalse(harBuilder.saveHarNew(null, "http://a/", "met", "Bad", 2, "chrome-browser"));
    assertTrue(harBuilder.rbuStatsArraylist.isEmpty());
    assertTrue(harBuilder.pageIdList.isEmpty());
  }

  @Test
  public void datesAndDecimalsAreFormatted() {
    // dateToJSON uses the default time zone, so the zone is swapped for two fixed ones and
    // restored in finally, which keeps later tests unaffected.
    TimeZone zone = TimeZone.getDefault();
    try {
      TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
      assertEquals("1970-01-01T05:30:00.007+05:30", Page.dateToJSON(7));
      TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
      assertEquals("1969-12-31T19:00:01.250-05:00", Page.dateToJSON(1250));
    } finally {
      TimeZone.setDefault(zone);
    }
    PerformanceTimingHAR timing = new PerformanceTimingHAR();
    // formatDouble keeps three decimals and drops the rest, so 12.34567 gives 12.345; it reads
    // null as 0.
    assertEquals(12.345, timing.formatDouble("12.34567"), 0);
    assertEquals(7, timing.formatDouble("7"), 0);
    assertEquals(0, timing.formatDouble(null), 0);
  }
}
