/*
 * Root of a HAR log: version, creator, browser, pages and entries.
 */
package com.dorrerio.selenium.chromedriver;

class harLog{
	String version;
	creator creator;
	harBrowser browser;
	harPage[] pages;
	harEntry[] entries;
}
