/*
 * Runs each HarBuilder job against headless Chromium and a local HttpServer that serves fixed
 * bodies. Each test then checks the HAR, the files saved and the stats lines. The server and the
 * browser start once for the whole class. JUnit builds a new instance for each test, so every test
 * gets a fresh NSApi and HarBuilder, and stats from one test never carry into the next. Tests that
 * read the performance log call clearEntries before driver.get, so that only that navigation's
 * events count. Expected sizes come from the BODIES strings, and stats lines are split on "|" and
 * read by field position.
 */
package com.dorrerio.selenium.chromedriver;

import static org.junit.Assert.*;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.WebDriver;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import example.LoadTestScript;
import pacJnvmApi.NSApi;

/** One test a job, each as a load-test script calls it, in headless Chromium on 127.0.0.1. */
public class JobsTest {
  /**
   * Maps each path to its body; any other path gets a 404 with no body. page.html pulls in the
   * stylesheet, the script and the image, four requests in all, and its data: icon leaves the
   * browser no favicon to fetch.
   */
  static final Map<String, String> BODIES = new HashMap<String, String>();
  static {
    BODIES.put("/page.html", "<html><head><link rel=\"icon\" href=\"data:,\"><link rel=\"stylesheet\" href=\"/s.css\">"
        + "<script src=\"/j.js\"></script></head><body><img src=\"/i.png\"></body></html>");
    BODIES.put("/s.css", "body{color:red}");
    BODIES.put("/j.js", "var x = 1;");
    BODIES.put("/i.png", "not really a png");
    // slow.html holds one image that the server delays by 800 ms, so the page finishes drawing
    // well after DOMContentLoaded.
    BODIES.put("/slow.html", "<html><head><link rel=\"icon\" href=\"data:,\"></head><body><p>slow</p><img src=\"/slow.png\"></body></html>");
    BODIES.put("/slow.png", "late image");
  }
  static HttpServer server;
  static WebDriver driver;
  static String base, page;
  NSApi nsApi = new NSApi();
  HarBuilder harBuilder;

  @BeforeClass
  public static void start() throws Exception {
    // Port 0 lets the system pick a free port, which is read back to build base.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // A cached thread pool serves requests in parallel, so the sleeping /slow.png does not hold up
    // the other requests.
    server.setExecutor(Executors.newCachedThreadPool());
    server.createContext("/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      byte[] body = BODIES.getOrDefault(path, "").getBytes();
      if (path.equals("/slow.png")) {
        try { Thread.sleep(800); } catch (InterruptedException e) { }
      }
      // Only the image carries an X-Cache header, which NSCache reports as provider Akamai with
      // state Hit-TCP_HIT; every other response reports NA.
      if (path.equals("/i.png")) exchange.getResponseHeaders().add("X-Cache", "TCP_HIT from edge");
      exchange.getResponseHeaders().add("Content-Type", path.endsWith(".html") ? "text/html" : path.endsWith(".css")
          ? "text/css" : path.endsWith(".js") ? "text/javascript" : "image/png");
      // A length of -1 tells HttpServer there is no body; unknown paths get a 404.
      exchange.sendResponseHeaders(BODIES.containsKey(path) ? 200 : 404, body.length == 0 ? -1 : body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    base = "http://127.0.0.1:" + server.getAddress().getPort();
    page = base + "/page.html";
    // Saves are written under NS_WDIR/logs/TR1, the folder for testId 1, so it has to exist before
    // any test runs.
    new File(System.getenv("NS_WDIR") + "/logs/TR1").mkdirs();
    driver = LoadTestScript.startChrome();
  }

  @AfterClass
  public static void stop() {
    driver.quit();
    server.stop(0);
  }

  @Before
  public void newBuilder() {
    // testId 1 selects the TR1 run folder for the saved HARs.
    nsApi.testId = 1;
    harBuilder = new HarBuilder(nsApi);
  }

  /**
   * Maps an absolute URL back to its BODIES key to get the byte count; the bodies are ASCII, so
   * one character is one byte.
   */
  static int size(String url) {
    return BODIES.get(url.substring(base.length())).length();
  }

  static String[] fields(String statsLine) {
    return statsLine.split("\\|");
  }

  @Test
  public void getHarBuildsPageAndRequestsFromPerformanceLog() {
    harBuilder.clearEntries(driver);
    driver.get(page);
    HAR har = harBuilder.getHar(driver, 200, 10000, page, "chrome-browser");

    assertEquals(page, har.log.pages[0].title);
    assertTrue(har.log.pages[0].pageTimings.onLoad >= har.log.pages[0].pageTimings.onContentLoad);
    // The four entries are the page plus the css, js and image, and the page comes first because
    // it was requested first.
    assertEquals(4, har.log.entries.length);
    assertEquals(page, har.log.entries[0].request.url);
    for (harEntry entry : har.log.entries) {
      assertEquals("page1", entry.pageref);
      assertEquals("GET", entry.request.method);
      assertEquals(200, entry.response.status);
      assertEquals(size(entry.request.url), entry.response.content.size);
      assertTrue(entry.time >= entry.timings.wait && entry.timings.wait >= 0 && entry.timings.receive >= 0);
      assertEquals("127.0.0.1", entry.serverIPAddress);
      boolean akamai = entry.request.url.endsWith("/i.png");
      assertEquals(akamai ? "Akamai" : "NA", entry._cav_cache_provider);
      assertEquals(akamai ? "Hit-TCP_HIT" : "NA", entry._cav_cache_state);
    }
    // getHar also records a positive page load time in nsApi.
    assertTrue(nsApi.pageLoadTime > 0);

    String stats = har.calculateRbuStats(0);
    // The line holds 4 requests; the bytes are the page's length plus 15, 10 and 16 for the css,
    // js and image; there are no browser-cache hits and no failures.
    assertTrue(stats.endsWith("&4|" + (size(page) + 15 + 10 + 16) + "|0|0"));
    // A Gson round trip through toString must keep every value the stats use.
    assertEquals(stats, new Gson().fromJson(har.toString(), HAR.class).calculateRbuStats(0));
  }

  @Test
  public void resourceTimingHarHoldsNavigationAndResources() throws Exception {
    driver.get(page);
    // The resource-timing HAR is built from the browser's performance entries and uses the given
    // name as its page id.
    HAR har = new PerformanceTimingHAR().executeScript(driver, "Home", "chrome-browser");

    assertEquals("Home", har.log.pages[0].id);
    assertTrue(har.log.pages[0].pageTimings.onLoad >= har.log.pages[0].pageTimings.onContentLoad);
    assertEquals(4, har.log.entries.length);
    assertEquals(page, har.log.entries[0].request.url);
    for (int i = 1; i < 4; i++)
      assertEquals(size(har.log.entries[i].request.url), har.log.entries[i].response.content.size);
  }

  @Test
  public void saveHarNewWritesFilesAndQueuesStatsInBothModes() throws Exception {
    nsApi.pageId = 4;
    // Mode 0 reads the performance log and mode 1 reads resource timing. Each run saves slow.html
    // under page id 4 and queues a stats line.
    for (int mode = 0; mode < 2; mode++) {
      harBuilder.clearEntries(driver);
      driver.get(base + "/slow.html");
      String userAgent = mode == 0 ? "chrome-browser" : "safari-browser";
      assertTrue(harBuilder.saveHarNew(driver, base + "/slow.html", "met", "Slow" + mode, mode, userAgent));
    }

    assertEquals(Arrays.asList(4, 4), harBuilder.pageIdList);
    for (int mode = 0; mode < 2; mode++) {
      // Field 5 of a stats line is the saved HAR's path; field 6 is asserted as 1 in mode 0 and 2
      // in mode 1.
      String[] stats = fields(harBuilder.rbuStatsArraylist.get(mode));
      File har = new File(stats[5]);
      assertEquals(new File(System.getenv("NS_WDIR") + "/logs/TR1/rbu_logs/harp_files"), har.getParentFile());
      // The name is P_, the page name and the metric, then 0, then calculateFileName's layout:
      // host 0, date and time, then the ids with page id 4 in the second-to-last place.
      assertTrue(har.getName().matches("P_Slow" + mode + "\\+met\\+0\\+[-0-9+]+\\+0_0_0_0_0_0_0_4_0\\.har"));
      String json = Files.readString(har.toPath());
      // A .harp file next to each .har wraps the same JSON in onInputData( … );.
      assertEquals("onInputData(\n" + json + "\n);", Files.readString(new File(stats[5] + "p").toPath()));
      HAR saved = new Gson().fromJson(json, HAR.class);
      // The two entries are slow.html and its delayed image.
      assertEquals(2, saved.log.entries.length);
      assertEquals(mode == 0 ? "chrome-browser" : "safari-browser", saved.browserName);
      assertEquals(mode == 0 ? "1" : "2", stats[6]);
      assertEquals(saved.startRenderTime, Long.parseLong(stats[3]));
      // Mode 0 records a start-render time. Mode 1 leaves it at -1 but stores the DOM and load
      // times that open the stats line.
      if (mode == 0) {
        assertTrue(saved.startRenderTime >= 0);
      } else {
        assertEquals(-1, saved.startRenderTime);
        assertEquals(saved.dom_load_Time, Long.parseLong(stats[0]));
        assertEquals(saved.load_Time, Long.parseLong(stats[1]));
        assertTrue(saved.load_Time >= saved.dom_load_Time && saved.dom_load_Time > 0);
      }
      // The in-viewport image ends 800 ms after the page, so visually complete is after DOMContentLoaded.
      assertTrue(Long.parseLong(stats[4]) > Long.parseLong(stats[0]) + 500);
    }
  }

  @Test
  public void saveHarWrappersQueueStatsThatSetRBUStatsSends() {
    nsApi.pageId = 7;
    harBuilder.clearEntries(driver);
    driver.get(page);
    assertTrue(harBuilder.saveHar(driver, page, "met", "Wrap"));
    nsApi.pageId = 8;
    assertTrue(harBuilder.saveHar(driver, page, "met", "WrapRT", 1));
    // Only one speed index is given, so it goes to the first queued line and the second line gets
    // -1.
    harBuilder.setSpeedIndexArraylist(new java.util.ArrayList<Integer>(Arrays.asList(55)));
    // Both wrappers only queue their lines; nothing reaches nsApi until setRBUStats.
    assertTrue(nsApi.sentRbuStats.isEmpty());

    harBuilder.setRBUStats();
    assertEquals(2, nsApi.sentRbuStats.size());
    for (int i = 0; i < 2; i++) {
      String line = nsApi.sentRbuStats.get(i);
      String[] stats = fields(line);
      assertTrue(new File(stats[5]).getName().startsWith(i == 0 ? "P_Wrap+met+" : "P_WrapRT+met+"));
      // Neither wrapper records a start-render time, and field 7 holds the four requests of
      // page.html.
      assertEquals("-1", stats[3]);
      assertEquals("0", stats[6]);
      assertEquals("4", stats[7]);
      // Each line ends with its speed index followed by its page id.
      assertTrue(line.endsWith(i == 0 ? "|55|7" : "|-1|8"));
    }
  }

  @Test
  public void saveHarOfJsonTextUsesBlockNameAndSendsAtOnce() throws Exception {
    driver.get(page);
    HAR har = new PerformanceTimingHAR().executeScript(driver, "Home", "chrome-browser");
    // Given 1 and 3, the metric part of the file name becomes Block1_met3, and the line is sent at
    // once instead of being queued.
    assertTrue(harBuilder.saveHar(har.toString(), page, "met", "Snap", 1, 3));

    assertEquals(1, nsApi.sentRbuStats.size());
    String[] stats = fields(nsApi.sentRbuStats.get(0));
    assertTrue(new File(stats[5]).getName().startsWith("P_Snap+Block1_met3+0+"));
    // The JSON text is written to the file unchanged.
    assertEquals(har.toString(), Files.readString(new File(stats[5]).toPath()));
    // Fields 0 to 4 and 7 to 10 of the sent line are the two halves of calculateRbuStats(0), with
    // fields 5 and 6 inserted between them.
    assertEquals(har.calculateRbuStats(0), String.join("|", Arrays.copyOf(stats, 5)) + "&"
        + String.join("|", Arrays.copyOfRange(stats, 7, 11)));
  }

  @Test
  public void saveHarOfObjectSendsAtOnce() {
    harBuilder.clearEntries(driver);
    driver.get(page);
    HAR har = harBuilder.getHar(driver, 200, 10000, page, "chrome-browser");
    assertTrue(harBuilder.saveHar(har, page, "met", "Obj"));

    assertEquals(1, nsApi.sentRbuStats.size());
    String[] stats = fields(nsApi.sentRbuStats.get(0));
    assertTrue(new File(stats[5]).getName().startsWith("P_Obj+met+0+"));
    assertTrue(new File(stats[5]).isFile());
    // Field 6 is 1 and field 7 counts the four requests.
    assertEquals("1", stats[6]);
    assertEquals("4", stats[7]);
  }

  @Test
  public void clearEntriesStartsTheNextPageCleanInBothModes() throws Exception {
    driver.get(page);
    // In performance-log mode, clearing after the page has loaded leaves no entries for the next
    // capture.
    assertTrue(harBuilder.clearEntries(driver));
    assertEquals(0, harBuilder.getHar(driver, 100, 300, page, "chrome-browser").log.entries.length);

    harBuilder.setMode(HarBuilder.RESOURCE_TIMING);
    // In resource-timing mode, clearing leaves only the one entry for the navigation.
    assertTrue(harBuilder.clearEntries(driver));
    assertEquals(1, new PerformanceTimingHAR().executeScript(driver, "Home", "chrome-browser").log.entries.length);
  }

  @Test
  public void increaseRTBufferKeepsMoreThanASmallBuffer() {
    driver.get(page);
    JavascriptExecutor js = (JavascriptExecutor) driver;
    // The buffer is first shrunk to one entry, so the three fetches are all recorded only if
    // increaseRTBuffer raised it.
    js.executeScript("performance.clearResourceTimings(); performance.setResourceTimingBufferSize(1);");
    assertTrue(harBuilder.increaseRTBuffer(driver));
    js.executeAsyncScript("var done = arguments[0];"
        + "Promise.all([1, 2, 3].map(n => fetch('/s.css?' + n).then(r => r.text()))).then(() => setTimeout(done, 100));");
    assertEquals(3L, js.executeScript("return performance.getEntriesByType('resource').length"));
  }
}
