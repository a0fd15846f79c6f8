/*
 * Categories a loaded resource can be grouped under.
 */
package com.dorrerio.selenium.chromedriver;

enum ResourceType {
	Document,
	Font,
	Image,
	Other,
	Script,
	Stylesheet,
	WebSocket,
	XHR
}
