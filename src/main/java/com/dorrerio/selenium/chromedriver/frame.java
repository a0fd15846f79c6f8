package com.dorrerio.selenium.chromedriver;

/**
 * The frame of Page.frameNavigated; parentId is null for the top-level frame.
 */
class frame{
	String url;
	String parentId;
}
