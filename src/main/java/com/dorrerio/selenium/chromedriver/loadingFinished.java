package com.dorrerio.selenium.chromedriver;

/**
 * Gson target for Network.loadingFinished params.
 */
class loadingFinished{
	double timestamp;
}
