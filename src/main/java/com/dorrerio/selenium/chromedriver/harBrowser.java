package com.dorrerio.selenium.chromedriver;

/**
 * Name and version of the browser written into the HAR log.
 */
class harBrowser{
	String name;
	String version;

	public harBrowser(String name, String version) {
		this.name = name;
		this.version = version;
	}
}
