/*
 * Holds the request half of a HAR entry, which HAR.fillLogs fills in.
 */
package com.dorrerio.selenium.chromedriver;

class harRequest{
	String method;
	String url;
	String httpVersion;
	harCookie[] cookies;
	Header[] headers;
	queryString[] queryString;
	int headersSize;
	int bodySize;
}
