/*
 * Holds the response half of a HAR entry, which HAR.fillLogs fills in.
 */
package com.dorrerio.selenium.chromedriver;

class harResponse{
	int status;
	String statusText;
	String httpVersion;
	harCookie[] cookies;
	Header[] headers;
	harContent content;
	String redirectURL;
	int headersSize;
	int bodySize;
}
