package com.dorrerio.selenium.chromedriver;

/**
 * Gson target for Network.requestWillBeSent params; field names are the protocol's. timestamp is
 * monotonic seconds, wallTime epoch seconds.
 */
class requestWillBeSent{
	String requestId;
	String loaderId;
	double timestamp;
	double wallTime;
	Request request;
	Initiator initiator;
	ResourceType type;
	Response redirectResponse;

	public String getLoaderId() {
		return loaderId;
	}
	public Request getRequest() {
		return request;
	}
}
