/*
 * Starts headless Chromium with the performance log turned on, since performance-log mode reads
 * it. For each URL it clears the previous entries, loads the page and saves a HAR under that
 * page's own id. The queued stats are sent once with setRBUStats after all pages, and the path of
 * each saved file, field 5 of its line, is printed.
 */
package example;

import java.io.File;
import java.util.logging.Level;

import org.openqa.selenium.WebDriver;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeDriverService;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.logging.LogType;
import org.openqa.selenium.logging.LoggingPreferences;

import com.dorrerio.selenium.chromedriver.HarBuilder;

import pacJnvmApi.NSApi;

/**
 * Plays the load-test script's part: prepares the run's log folder and NSApi as the host would,
 * drives headless Chromium and saves a HAR for each page.
 * Arguments: the mode (0 performance log, 1 resource timing), then one or more URLs.
 */
public class LoadTestScript {
  public static WebDriver startChrome() {
    ChromeOptions options = new ChromeOptions();
    // The browser and driver paths are fixed. Setting goog:loggingPrefs to PERFORMANCE at ALL
    // makes ChromeDriver keep the DevTools events in its performance log.
    options.setBinary("/usr/bin/chromium");
    options.addArguments("--headless", "--no-sandbox", "--disable-gpu", "--no-first-run",
        "--disable-background-networking", "--disable-component-update", "--disable-sync");
    LoggingPreferences logs = new LoggingPreferences();
    logs.enable(LogType.PERFORMANCE, Level.ALL);
    options.setCapability("goog:loggingPrefs", logs);
    return new ChromeDriver(new ChromeDriverService.Builder()
        .usingDriverExecutable(new File("/usr/bin/chromedriver")).build(), options);
  }

  public static void main(String[] args) {
    int mode = Integer.parseInt(args[0]);
    NSApi nsApi = new NSApi();
    nsApi.testId = 1;
    new File(System.getenv("NS_WDIR") + "/logs/TR" + nsApi.testId).mkdirs();

    WebDriver driver = startChrome();
    try {
      HarBuilder harBuilder = new HarBuilder(nsApi);
      harBuilder.setMode(mode);
      // The resource-timing buffer is raised once, before any page loads, so that it holds more
      // entries than a small buffer would.
      harBuilder.increaseRTBuffer(driver);
      for (int i = 1; i < args.length; i++) {
        // Page ids count from 1, matching each URL's argument index.
        nsApi.pageId = i;
        harBuilder.clearEntries(driver);
        driver.get(args[i]);
        harBuilder.saveHarNew(driver, args[i], "met1", "Page" + i, mode, "chrome-browser");
      }
      harBuilder.setRBUStats();
      for (String stats : harBuilder.rbuStatsArraylist) {
        System.out.println("HAR saved: " + stats.split("\\|")[5]);
      }
    } finally {
      driver.quit();
    }
  }
}
