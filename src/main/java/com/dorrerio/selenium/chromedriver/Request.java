package com.dorrerio.selenium.chromedriver;

import java.util.HashMap;

/**
 * Gson target for a DevTools Network.Request.
 */
class Request{
	String url;
	String method;
	HashMap<String, String> headers;

	public String getUrl() {
		return url;
	}
}
