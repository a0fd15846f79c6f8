/*
 * HAR page record, either empty or derived from a Page's times.
 */
package com.dorrerio.selenium.chromedriver;

class harPage{
	String startedDateTime,id,title;
	pageTiming pageTimings;

	public harPage(String startedDateTime, String title, Page page) {
		this.startedDateTime = startedDateTime;
		this.title = title;
		
		pageTimings = new pageTiming();
		this.id = "page1";
		
		// Differences are multiplied by 1000, so domTime 12.5 and startTime 11.0 give 1500.
		if(page.domTime > 0)
			pageTimings.onContentLoad = (int) ((page.domTime - page.startTime) * 1000);
		
		if(page.endTime > 0)
			pageTimings.onLoad = (int) ((page.endTime - page.startTime) * 1000);
		
		// Replaces the date with the earliest request start.
		this.startedDateTime = Page.dateToJSON((long)(page.getStartTimestamp() *1000));
	}
	
	public harPage(){
		
	}
}
