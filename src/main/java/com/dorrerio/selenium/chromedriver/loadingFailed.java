package com.dorrerio.selenium.chromedriver;

/**
 * Gson target for Network.loadingFailed params.
 */
class loadingFailed{
	double timestamp;
	String errorText;

	public double getTimestamp() {
		return timestamp;
	}
	public String getErrorText() {
		return errorText;
	}
}
