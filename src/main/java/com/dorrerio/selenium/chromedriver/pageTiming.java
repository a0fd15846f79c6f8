package com.dorrerio.selenium.chromedriver;

/**
 * Milliseconds from the page start to DOMContentLoaded and to load.
 */
class pageTiming{
	int onContentLoad;
	int onLoad;
}
