/*
 * Gson target for Page.domContentEventFired params, carrying only the event timestamp.
 */
package com.dorrerio.selenium.chromedriver;

class domContentEventFired{
    double timestamp;

	public double getTimestamp() {
		return timestamp;
	}


	public void setTimestamp(double timestamp) {
		this.timestamp = timestamp;
	}


}
