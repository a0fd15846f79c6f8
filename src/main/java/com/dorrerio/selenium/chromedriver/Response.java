/*
 * Holds one response as DevTools reports it: status, headers, MIME type, protocol, server address
 * and connection. The setters let code build a Response by hand, for example for a redirect hop or
 * for a failed load that returned none.
 */
package com.dorrerio.selenium.chromedriver;

import java.util.HashMap;

/**
 * Gson target for a DevTools Network.Response.
 */
class Response{
	String url;
	int status;
	String statusText;
	HashMap<String, String> headers;
	String headersText;
	String mimeType;
	String protocol;
	String remoteIPAddress;
	String connectionId;

	public void setUrl(String url) {
		this.url = url;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public void setStatusText(String statusText) {
		this.statusText = statusText;
	}
	public void setHeaders(HashMap<String, String> headers) {
		this.headers = headers;
	}
	public void setHeadersText(String headersText) {
		this.headersText = headersText;
	}
	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}
}
