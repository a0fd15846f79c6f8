package com.dorrerio.selenium.chromedriver;

/**
 * One request tracked by Page, from requestWillBeSent to loadingFinished or loadingFailed. -1
 * means a length or time is not seen yet.
 */
class Entry{
	requestWillBeSent requestEvent;
	responseReceived responseEvent;
	int responseLength;
	int encodedResponseLength;
	String responseBody;
	double responseFinished;
	boolean cached;
	int prevRedirectCount;
	String errorText;
}
