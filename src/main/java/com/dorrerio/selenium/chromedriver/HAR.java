/*
 * Builds a HAR capture from the events a Page collected and reduces it to one stats line. fillLogs
 * fills log with a single page and the answered requests, sorted by when they were sent. The
 * setters can then record render, load and browser values. calculateRbuStats reads both the log
 * and those values, and a set DOM or load time takes the place of the page's own timing. toString
 * writes the whole object with Gson, so a HAR parsed back from that text gives the same stats.
 */
package com.dorrerio.selenium.chromedriver;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * A HAR capture: the log, plus the render and load times that HarBuilder sets on it. Each of
 * those is -1 until set, and all of it is written out by toString.
 */
public class HAR {
	harLog log = new harLog();
	long startRenderTime = -1;
	long visuallyCompleteTime = -1;
	String browserName = "-1";
	/**
	 * When 0 or more, dom_load_Time and load_Time replace the page's onContentLoad and onLoad in
	 * calculateRbuStats.
	 */
	long dom_load_Time = -1;
	long load_Time = -1;

	/**
	 * Turns the events that Page collected into one page and one entry per answered request, in
	 * request order. DevTools times are seconds; the HAR's are milliseconds.
	 */
	public void fillLogs(Page page, String userAgent) {
		log.version = "1.1";
		log.creator = new creator("DorrerioHarBuilder", "1.2");
		log.browser = new harBrowser(userAgent, "1.0");
		// Each entry's pageref is copied from this one page's id; harPage derives the page timings
		// from page.
		log.pages = new harPage[] { new harPage(null, page.url, page) };

		// Only entries that have a response are kept, so a request still waiting for its answer is
		// left out of the HAR.
		List<Entry> answered = new ArrayList<Entry>();
		if(page.entries != null)
			for(Entry entry : page.entries.values())
				if(entry.responseEvent != null && entry.responseEvent.response != null)
					answered.add(entry);
		// Sorting on the monotonic requestWillBeSent timestamp puts a redirect hop ahead of the
		// request it led to, as RulesTest expects: the hop starts at 1 s and the final request at
		// 1.5 s.
		answered.sort(Comparator.comparingDouble(entry -> entry.requestEvent.timestamp));

		log.entries = new harEntry[answered.size()];
		for(int i = 0; i < answered.size(); i++) {
			Entry entry = answered.get(i);
			Request request = entry.requestEvent.request;
			Response response = entry.responseEvent.response;
			double sent = entry.requestEvent.timestamp;
			double received = entry.responseEvent.timestamp;
			// With no loadingFinished time (0 or -1), the response time stands in as the end, so
			// receive comes out as 0.
			double finished = entry.responseFinished > 0 ? entry.responseFinished : received;

			harEntry harEntry = new harEntry();
			harEntry.pageref = log.pages[0].id;
			harEntry._startedTimeInMillis = (long) (entry.requestEvent.wallTime * 1000);
			harEntry.startedDateTime = Page.dateToJSON(harEntry._startedTimeInMillis);
			harEntry.timings = new harTiming();
			// Chrome can stamp a small response after its finish, so wait ends at the earlier one.
			harEntry.time = (finished - sent) * 1000;
			harEntry.timings.wait = (Math.min(received, finished) - sent) * 1000;
			// Example: sent 1.5 s, received 2 s and finished 2.5 s give time 1000 ms, wait 500 ms
			// and receive 500 ms.
			harEntry.timings.receive = harEntry.time - harEntry.timings.wait;
			harEntry.cache = new harCache();

			harEntry.request = new harRequest();
			harEntry.request.method = request.method;
			harEntry.request.url = request.url;
			// Request has no protocol field, so the request takes its HTTP version from the
			// response.
			harEntry.request.httpVersion = response.protocol;
			harEntry.request.headers = headers(request.headers);
			// Cookies and query strings are left empty, and the sizes are set to -1, the HAR value
			// for unknown.
			harEntry.request.cookies = new harCookie[0];
			harEntry.request.queryString = new queryString[0];
			harEntry.request.headersSize = -1;
			harEntry.request.bodySize = -1;

			harEntry.response = new harResponse();
			harEntry.response.status = response.status;
			harEntry.response.statusText = response.statusText;
			harEntry.response.httpVersion = response.protocol;
			harEntry.response.headers = headers(response.headers);
			harEntry.response.cookies = new harCookie[0];
			harEntry.response.redirectURL = "";
			// The Location header is matched in any case and the last one found wins; with none,
			// redirectURL stays empty.
			for(Header header : harEntry.response.headers)
				if(header.name.equalsIgnoreCase("Location"))
					harEntry.response.redirectURL = header.value;
			harEntry.response.headersSize = -1;
			// bodySize holds the encoded bytes that went over the wire and content.size holds the
			// decoded length; each stays -1 if no data was seen.
			harEntry.response.bodySize = entry.encodedResponseLength;
			harEntry.response.content = new harContent();
			harEntry.response.content.size = entry.responseLength;
			harEntry.response.content.mimeType = response.mimeType;

			harEntry.serverIPAddress = response.remoteIPAddress;
			harEntry.connection = response.connectionId;
			harEntry._error = entry.errorText;
			// NSCache uses the headers, the status and the cached flag to name who served the
			// response; calculateRbuStats later counts the "Browser" provider as a cache hit.
			cacheStatus cacheStatus = new NSCache().getCacheStat(response.headers, response.status, entry.cached);
			harEntry._cav_cache_provider = cacheStatus.provider;
			harEntry._cav_cache_state = cacheStatus.state;
			log.entries[i] = harEntry;
		}
	}

	/**
	 * Copies a header map into Header pairs in the map's iteration order; a null map gives an
	 * empty array, so callers can loop without a null check.
	 */
	static Header[] headers(HashMap<String, String> map) {
		List<Header> headers = new ArrayList<Header>();
		if(map != null)
			for(String name : map.keySet())
				headers.add(new Header(name, map.get(name)));
		return headers.toArray(new Header[0]);
	}

	/**
	 * Returns "dom|onload|overall|startRender|visuallyComplete&requests|bytes|cacheHits|failed",
	 * times in ms. Mode 0 reads _startedTimeInMillis as epoch ms, mode 1 as ms after navigation
	 * start.
	 */
	public String calculateRbuStats(int mode) {
		long domTime = dom_load_Time, loadTime = load_Time;
		boolean hasPage = log.pages != null && log.pages.length > 0;
		// A time that has been set (0 or more) wins; otherwise the first page's timing is used, or
		// -1 when there is no page.
		if(domTime < 0)
			domTime = hasPage ? log.pages[0].pageTimings.onContentLoad : -1;
		if(loadTime < 0)
			loadTime = hasPage ? log.pages[0].pageTimings.onLoad : -1;

		harEntry[] entries = log.entries == null ? new harEntry[0] : log.entries;
		long first = 0;
		// In performance-log mode the start times are epoch ms, so the earliest one is subtracted;
		// in resource-timing mode first stays 0, because start times already count from navigation
		// start.
		if(mode == HarBuilder.PERFORMANCE_LOGS) {
			first = Long.MAX_VALUE;
			for(harEntry entry : entries)
				first = Math.min(first, entry._startedTimeInMillis);
		}

		double overall = 0;
		long bytes = 0;
		int cacheHits = 0, failed = 0;
		for(harEntry entry : entries) {
			// overall is the latest end time. For starts 5000, 5100 and 5020 with times 50, 300
			// and 10, it is 5100 − 5000 + 300 = 400 in mode 0 and 5400 in mode 1.
			overall = Math.max(overall, entry._startedTimeInMillis - first + entry.time);
			// A size of -1 (unknown) or 0 adds nothing to the byte total.
			if(entry.response.content.size > 0)
				bytes += entry.response.content.size;
			if("Browser".equals(entry._cav_cache_provider))
				cacheHits++;
			// Status 0 is what Page gives a request that failed before any response arrived; 400
			// and above are HTTP errors.
			if(entry.response.status == 0 || entry.response.status >= 400)
				failed++;
		}

		// Example result: "100|200|400|-1|-1&3|17|1|2".
		return domTime + "|" + loadTime + "|" + (long) overall + "|" + startRenderTime + "|" + visuallyCompleteTime
				+ "&" + entries.length + "|" + bytes + "|" + cacheHits + "|" + failed;
	}

	public void setStartRenderTime(long startRenderTime) {
		this.startRenderTime = startRenderTime;
	}
	public void setVisuallyCompleteTime(long visuallyCompleteTime) {
		this.visuallyCompleteTime = visuallyCompleteTime;
	}
	public void setBrowserName(String browserName) {
		this.browserName = browserName;
	}
	public void setDom_load_Time(long dom_load_Time) {
		this.dom_load_Time = dom_load_Time;
	}
	public void setLoad_Time(long load_Time) {
		this.load_Time = load_Time;
	}

	@Override
	public String toString() {
		// Gson writes every non-null field, the -1 defaults included, which is why a parsed copy
		// can recompute the same stats.
		return new Gson().toJson(this);
	}
}
