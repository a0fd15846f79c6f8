package com.dorrerio.selenium.chromedriver;

/**
 * Gson target for Network.responseReceived params; Page also builds one for redirects and
 * failures.
 */
class responseReceived{
	String requestId;
	String loaderId;
	double timestamp;
	Response response;

	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}
	public void setLoaderId(String loaderId) {
		this.loaderId = loaderId;
	}
	public void setTimestamp(double timestamp) {
		this.timestamp = timestamp;
	}
	public void setResponse(Response response) {
		this.response = response;
	}
}
