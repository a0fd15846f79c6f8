package com.dorrerio.selenium.chromedriver;

/**
 * Gson target for Page.loadEventFired params.
 */
class loadEventFired{
	double timestamp;
}
